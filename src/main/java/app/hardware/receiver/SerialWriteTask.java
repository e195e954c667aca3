/*
 * Sends the byte array through the device's port with a 3000 ms write timeout. An IOException is
 * logged with the device index and not rethrown, so the thread running the task carries on.
 */
package app.hardware.receiver;

import app.device2.SerialDeviceInfo;

import hardware.HardwareLog;

import java.io.IOException;

/**
 * Writes one frame to a connected USB-serial device (UsbManager2's pool runs it).
 */
public class SerialWriteTask implements Runnable {
    private final SerialDeviceInfo device;
    private final byte[] data;

    public SerialWriteTask(SerialDeviceInfo device, byte[] data) {
        this.device = device;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            device.getPort().write(data, 3000);
        } catch (IOException e) {
            HardwareLog.logError("Hardware", "[SerialWriteTask][Device Type]" + device.getIndex() + "[Exception]" + e);
        }
    }
}
