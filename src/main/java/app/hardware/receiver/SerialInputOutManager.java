/*
 * Runs a blocking read loop on its own thread. Each non-empty chunk is copied and passed to
 * ArduinoController together with the device type. requestStop sets a flag that run checks around
 * every read, then closes the port so that a waiting read returns. Once a stop has been requested,
 * failures go unreported.
 */
package app.hardware.receiver;

import app.hardware.arduino.ArduinoController;

import com.dorsazo.hardware.arduino.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reader of one connected USB-serial device (UsbManager2.connectDevice): each read chunk goes,
 * with the device type, to the master dispatcher ReceiverDataTask
 * (ArduinoController.sendBytesWithOffset). A read error ends the loop and is reported with the
 * device type. Stopping closes the port, so a waiting read returns.
 */
public class SerialInputOutManager implements Runnable {
    public interface ReadListener {
        void onRunError(int type, Exception e);
    }

    private final UsbSerialPort port;
    private final ReadListener listener;
    private final int type;
    /**
     * volatile, so the reading thread sees a stop requested from another thread.
     */
    private volatile boolean stopRequested;

    public SerialInputOutManager(UsbSerialPort port, ReadListener listener, int type) {
        this.port = port;
        this.listener = listener;
        this.type = type;
    }

    public void requestStop() {
        // The flag is set before the port is closed, so the read error the close causes is not
        // reported as a failure.
        stopRequested = true;
        try {
            port.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!stopRequested) {
                int len = port.read(buffer, 0);
                if (len > 0 && !stopRequested) {
                    // A copy is passed on because the buffer is reused by the next read.
                    ArduinoController.getInstance().sendBytesWithOffset(Arrays.copyOf(buffer, len), type);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!stopRequested && listener != null) {
                listener.onRunError(type, e);
            }
        }
    }
}
