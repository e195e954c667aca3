// Stand-in for the serial-port library's SerialPort (native code the JVM can't load; not on Maven Central): opens the device file.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device file (/dev/ttyS*) opened for reading and writing, in the shape of the
 * android-serialport-api class the serial code uses (not on Maven Central). That library sets the
 * line (baud rate, flags) in native code; here the line keeps the settings the device has. Opening
 * a device file that is absent or not readable and writable throws, as on a box without the port.
 */
public class SerialPort {

    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
