/*
 * A queued hardware message that appends one device description to the shared registry when it
 * runs.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import app.device.DeviceInfo2;
import app.hardware.DeviceRegistry;
import hardware.HardwareLog;

public class AddExternalDeviceTask implements HardwareMessage {

    /**
     * Set at construction and read only when execute runs, so the registry is untouched until
     * then.
     */
    private DeviceInfo2 device;

    public AddExternalDeviceTask(DeviceInfo2 device) {
        this.device = device;
    }

    @Override
    public void execute() {
        HardwareLog.logInfo("Hardware", "[AddExternalDeviceTask][doWork()]");
        DeviceRegistry.devices.add(device);
    }
}
