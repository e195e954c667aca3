/*
 * Removes every SERIAL2USB entry from the shared device registry, then clears the registry's dirty
 * flag.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import app.device.DeviceInfo2;
import app.hardware.DeviceRegistry;
import hardware.HardwareLog;

import java.util.ArrayList;
import java.util.List;

public class RemoveAllArduinoDevicesTask implements HardwareMessage {

    @Override
    public void execute() {
        HardwareLog.logInfo("Hardware", "[RemoveAllArduionDeviesTask][doWork()]");
        // Matches are collected first and removed after the loop, since changing a collection
        // inside its for-each loop can throw ConcurrentModificationException.
        List<DeviceInfo2> removed = new ArrayList<>();
        for (DeviceInfo2 d : DeviceRegistry.devices) {
            if (d.getType() == DeviceRegistry.DeviceType2.SERIAL2USB) {
                removed.add(d);
            }
        }
        DeviceRegistry.devices.removeAll(removed);
        // dirty is reset every time, even when nothing was removed.
        DeviceRegistry.dirty = false;
    }
}
