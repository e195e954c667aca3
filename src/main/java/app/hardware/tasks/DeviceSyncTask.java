/*
 * Runnable that, when run, asks the shared DeviceManager instance to sync its devices.
 */
package app.hardware.tasks;

import hdl.DeviceManager;

public class DeviceSyncTask implements Runnable {

    public void run() {
        DeviceManager.getInstance().syncDevices();
    }

}
