/*
 * Sets the port contract and the 8N1 line-coding values callers pass to setParameters; getDriver
 * leads from a port back to the adapter that owns it.
 */
package com.dorsazo.hardware.arduino.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB-serial adapter: opened on a connection, set to a line coding, then
 * read and written with a timeout in milliseconds.
 */
public interface UsbSerialPort {
    /**
     * With STOPBITS_1 and PARITY_NONE below, these give the common 8N1 line coding when passed to
     * setParameters.
     */
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Blocks until data arrives; returns the number of bytes put in dest. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
