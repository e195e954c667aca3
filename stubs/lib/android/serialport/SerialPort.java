// Stand-in for the serial-port library's SerialPort (native code the JVM can't load; not on Maven Central): opens the device file.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A serial device file (/dev/ttyS*) opened for reading and writing, in the shape of the
 * android-serialport-api class the serial code uses (not on Maven Central). That library sets the
 * line (baud rate, flags) in native code; here the line keeps the settings the device has. Opening
 * a device file that is absent or not readable and writable throws, as on a box without the port.
 * A run hands the program a port as -Dstandin.serial=DEVICE=PATH[,DEVICE=PATH] (PATH a pty):
 * opening DEVICE opens PATH.
 */
public class SerialPort {

    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String path = handedPorts().get(device.getPath());
        if (path != null) {
            device = new File(path);
        }
        // Without read or write access, the library runs su to chmod the device file and throws
        // SecurityException if that fails. This stub does neither, so a FileNotFoundException from
        // FileInputStream comes out instead.
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    /** The ports -Dstandin.serial hands the program: device path to the file standing for it. */
    static Map<String, String> handedPorts() {
        Map<String, String> ports = new LinkedHashMap<>();
        for (String pair : System.getProperty("standin.serial", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                ports.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return ports;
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
