/*
 * Pairs the Android UsbDevice with its port objects; UsbSerialProber hands out one of these per
 * attached device.
 */
package com.dorsazo.hardware.arduino.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A USB-serial adapter and its ports. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<? extends UsbSerialPort> getPorts();
}
