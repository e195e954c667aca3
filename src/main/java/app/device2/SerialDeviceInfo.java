/*
 * Pairs a USB serial port with its index and holds label, kind, channel and signal values plus a
 * connection flag. Only port and index are ever set, through the constructor; the rest keep their
 * defaults of null, 0 and false because no setters exist.
 */
package app.device2;

import com.dorsazo.hardware.arduino.driver.UsbSerialPort;

public class SerialDeviceInfo {
    private UsbSerialPort port;
    private int index;
    private String label;
    private int kind;
    private int channel;
    private int signal;
    private boolean connected = false;
    public SerialDeviceInfo(UsbSerialPort port, int index) {
        this.port = port;
        this.index = index;
    }

    public int getSignal() {
        return signal;
    }

    public String getLabel() {
        return label;
    }

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public UsbSerialPort getPort() {
        return port;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public String toString() {
        // The results of these getter calls are discarded, so the text returned is Object's
        // default class name and hash.
        getLabel();
        getKind();
        if (getSignal() != 1) {
            getSignal();
        }
        if (getChannel() != 1) {
            getChannel();
        }
        return super.toString();
    }
}
