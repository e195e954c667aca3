/*
 * Narrows getPorts so callers of this package get driver2 ports without casts.
 */
package com.dorsazo.hardware.arduino.driver2;

import java.util.List;

/** The adapter as the ZigBee side names it; its ports are this package's UsbSerialPort. */
public interface UsbSerialDriver extends com.dorsazo.hardware.arduino.driver.UsbSerialDriver {
    @Override
    List<UsbSerialPort> getPorts();
}
