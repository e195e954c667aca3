// Stand-in for the serial-port library's SerialPortFinder (not on Maven Central): lists the serial device files.
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial device files: for each tty driver of type "serial" in /proc/tty/drivers
 * (name, device root, major, minors, type), the files under /dev whose path starts with its root,
 * and the ports a run hands the program (-Dstandin.serial, see SerialPort).
 */
public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        File[] files = new File("/dev").listFiles();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] w = line.trim().split(" +");
                if (w.length < 5 || !w[w.length - 1].equals("serial") || files == null) {
                    continue;
                }
                String root = w[w.length - 4];
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(root)) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String device : SerialPort.handedPorts().keySet()) {
            if (!paths.contains(device)) {
                paths.add(device);
            }
        }
        return paths.toArray(new String[0]);
    }
}
