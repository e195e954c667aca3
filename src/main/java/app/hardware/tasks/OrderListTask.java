/*
 * Runnable that logs an entry and then has the shared DeviceManager request the order list.
 */
package app.hardware.tasks;

import hardware.HardwareLog;

import hdl.DeviceManager;

public class OrderListTask implements Runnable {
    public void run()
    {
        HardwareLog.logInfo("Hardware","[HdlGetOrderListTask][run()]");
        DeviceManager.getInstance().requestOrderList();

    }
}
