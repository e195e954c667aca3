/*
 * Removes the HID devices of the NFC, scan and call kinds from the shared registry. These are the
 * same three types that DataParseTask registers as ExtendedDeviceInfo.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import app.device.DeviceInfo2;
import app.hardware.DeviceRegistry;
import hardware.HardwareLog;

import java.util.ArrayList;
import java.util.List;

public class RemoveAllNfcScanDevicesTask implements HardwareMessage {

    @Override
    public void execute() {
        HardwareLog.logInfo("Hardware", "[RemoveAllNfcScanDevicsTask][State:Start]");
        List<DeviceInfo2> removed = new ArrayList<>();
        for (DeviceInfo2 d : DeviceRegistry.devices) {
            // Cameras and serial devices are kept, and == on enum constants matches only that
            // exact constant.
            if(d.getType() == DeviceRegistry.DeviceType2.USB_HID_NFC || d.getType() == DeviceRegistry.DeviceType2.USB_HID_SCAN || d.getType() == DeviceRegistry.DeviceType2.USB_HID_CALL){
                removed.add(d);
            }
        }
        // Removal happens after the loop so the registry is not changed while it is being
        // iterated.
        DeviceRegistry.devices.removeAll(removed);
        HardwareLog.logInfo("Hardware", "[RemoveAllNfcScanDevicsTask][State:End And Successfully]");
    }
}
