// Stand-in for the UHF reader's JNI library native-lib (vendor native code, not loadable on the JVM): the
// bodies of SerialClient's native methods, as a Robolectric shadow (robolectric.properties). The reader is
// the port's device file: setup opens it, and during an inventory each line read from it is one tag's EPC.
package com.selnodex.ComAssistant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/** The reader's state: port, antenna power in hundredths of a dBm (2000 at first), inventory. */
@DoNotInstrument
@Implements(value = SerialClient.class, isInAndroidSdk = false)
public class ShadowSerialClient {
    @RealObject
    private SerialClient real;
    private volatile String port;
    private volatile int power = 2000;
    private volatile Thread inventory;

    @Implementation
    protected int setup(String port) {
        if (port == null || !new File(port).canRead()) return -1;
        this.port = port;
        return 0;
    }

    @Implementation
    protected int release() {
        inventory = null;
        port = null;
        return 0;
    }

    @Implementation
    protected int getValue(int key) {
        if (key == SerialClient.KEY_ANTENNA_TX_POWER) return power;
        if (key == SerialClient.KEY_APPLICATION_VERSION) return 0x0100;
        return -1;
    }

    @Implementation
    protected int setAntennaPower(int power) {
        this.power = power;
        return 0;
    }

    @Implementation
    protected int startInventory() {
        String device = port;
        if (device == null) return -1;
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(device))) {
                String line;
                while (inventory == Thread.currentThread() && (line = in.readLine()) != null) {
                    real.onReceiveTag(line.trim(), 0x3000, -60);
                }
            } catch (IOException e) {
                // the port went away: the inventory ends
            }
        }, "native-lib");
        t.setDaemon(true);
        inventory = t;
        t.start();
        return 0;
    }

    @Implementation
    protected int stopInventory() {
        inventory = null;
        return 0;
    }
}
