/*
 * Singleton prober that wraps every device UsbManager reports in a CdcAcmSerialDriver, with no
 * filtering, so findAllDrivers gives one driver per attached device. probeDevice returns the
 * driver2 type, which extends this package's driver, so its results fit the returned list.
 */
package com.dorsazo.hardware.arduino.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the USB-serial adapters among the attached USB devices. Every attached device is taken as
 * a serial adapter with one port (CDC-ACM style: bulk IN and OUT endpoints); callers choose by
 * product name what to do with it.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    /**
     * Protected so the driver2 prober can extend this class and hold its own instance.
     */
    protected UsbSerialProber() {
    }

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        // An empty device map gives an empty list; order follows the map's iteration.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            com.dorsazo.hardware.arduino.driver2.UsbSerialDriver driver = probeDevice(device);
            // probeDevice here never answers null, but an override may, and such devices are
            // skipped.
            if (driver != null) {
                result.add(driver);
            }
        }
        return result;
    }

    public com.dorsazo.hardware.arduino.driver2.UsbSerialDriver probeDevice(UsbDevice device) {
        return new CdcAcmSerialDriver(device);
    }
}
