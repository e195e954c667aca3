/*
 * Runs as a thread body that loops on blocking port reads and passes copies of each chunk to one
 * listener; another thread ends it with stop.
 */
package serial;

import com.dorsazo.hardware.arduino.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads one USB-serial port until stopped: each chunk goes to onNewData and, with its port, to
 * onUsbSerialPort; a read error ends the loop through onRunError. Stopping closes the port, so
 * a waiting read returns.
 */
public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);

        void onUsbSerialPort(byte[] data, UsbSerialPort port);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    /**
     * Volatile so the loop sees the write that stop makes from another thread.
     */
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
        try {
            port.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void run() {
        running = true;
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer, 0);
                // Checked again so that data read after stop is dropped.
                if (len > 0 && running) {
                    // Copied because the buffer is reused by the next read.
                    byte[] data = Arrays.copyOf(buffer, len);
                    listener.onNewData(data);
                    listener.onUsbSerialPort(data, port);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Errors after stop are not reported, such as the read failing because stop closed the
            // port.
            if (running) {
                listener.onRunError(e);
            }
        } finally {
            running = false;
        }
    }
}
