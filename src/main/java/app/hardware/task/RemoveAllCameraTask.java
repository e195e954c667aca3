/*
 * Removes every USB_CAMERA entry from the shared device registry. Unlike the serial removal, it
 * leaves the dirty flag unchanged.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import app.device.DeviceInfo2;
import app.hardware.DeviceRegistry;
import hardware.HardwareLog;

import java.util.ArrayList;
import java.util.List;

public class RemoveAllCameraTask implements HardwareMessage {

    @Override
    public void execute() {

        HardwareLog.logInfo("Hardware", "[RemoveAllCameraTask][doWork()]");
        // Matches are gathered in a separate list so the registry is not changed while it is being
        // iterated.
        List<DeviceInfo2> removed = new ArrayList<>();
        for (DeviceInfo2 d : DeviceRegistry.devices) {
            if(d.getType() == DeviceRegistry.DeviceType2.USB_CAMERA){
                removed.add(d);
            }
        }
        DeviceRegistry.devices.removeAll(removed);
    }
}
