// Stand-in for the RFID reader SDK's RS2000Reader (vendor SDK with a JNI library, not on Maven Central):
// the reader on a serial port, here the port's device file, each line read from it being one tag's EPC.
package com.selnodex.reader;

import android.content.Context;

import com.selnodex.reader.common.Tag;
import com.selnodex.reader.common.XDReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The UHF reader on a serial port. init succeeds when the port's device file can be read; during an
 * inventory each line of it (a run's file or named pipe) is one tag's EPC. Version is "RS2000";
 * power is what setPower last set (20.0 before).
 */
public class RS2000Reader extends XDReader {
    private String port;
    private double power = 20.0;
    private volatile Thread inventory;

    public RS2000Reader(Context context) {
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public void init() {
        boolean ok = port != null && new File(port).canRead();
        report("action.init", ok, ok ? null : "cannot open " + port, null);
    }

    @Override
    public void getVersion() {
        report("action.getVersion", true, null, "RS2000");
    }

    @Override
    public void getPower() {
        report("action.getPower", true, null, power);
    }

    @Override
    public void setPower(double power) {
        this.power = power;
        report("action.setPower", true, null, power);
    }

    @Override
    public void startInventory() {
        if (inventory != null) return;
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(port))) {
                String line;
                while (inventory == Thread.currentThread() && (line = in.readLine()) != null) {
                    if (!line.trim().isEmpty()) reportTag(new Tag(line.trim()));
                }
            } catch (IOException e) {
                report("action.stopInventory", false, e.toString(), null);
            }
        }, "RS2000Reader");
        t.setDaemon(true);
        inventory = t;
        t.start();
        report("action.startInventory", true, null, null);
    }

    @Override
    public void stopInventory() {
        inventory = null;
        report("action.stopInventory", true, null, null);
    }

    @Override
    public void release() {
        inventory = null;
        report("action.release", true, null, null);
    }
}
