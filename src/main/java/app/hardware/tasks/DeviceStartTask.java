/*
 * Runnable that, when run, calls start() on the shared DeviceManager instance.
 */
package app.hardware.tasks;

import hdl.DeviceManager;

public class DeviceStartTask implements Runnable {

    public void run() {
        DeviceManager.getInstance().start();
    }

}
