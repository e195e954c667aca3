package com.dorsazo.hardware.arduino.driver2;

/** The serial port as the ZigBee side names it; the same port as the driver package's. */
public interface UsbSerialPort extends com.dorsazo.hardware.arduino.driver.UsbSerialPort {
}
