// Stand-in for the NFC box's device SDK (vendor code with its USB link, not in the repository nor on any
// registry): only the members DeviceCommander calls. The device answers each request on its own thread.
// Without a device the box is absent: not online, every request fails. -Dstandin.nfcbox=PATH hands it a
// device, the file (or pty) at PATH: online, and each command or configuration is written there.
package app.protocol2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asynchronous requests to the device; each answer comes back on the SDK's thread. A request succeeds
 * when the device (the run's file) takes its bytes.
 */
public class ResponseCallback {
    public interface PingCallback {
        void onResult(boolean b);
    }

    public interface SendCallback {
        void onResult(boolean isSuccess, int status, byte[] data, byte[] extraData);
    }

    public interface ConfigCallback {
        void onResult(boolean b);
    }

    public interface OnlineCallback {
        void onResult(boolean b);
    }

    protected final Context context;

    public ResponseCallback(Context context) {
        this.context = context;
    }

    private static void answer(Runnable r) {
        Thread t = new Thread(r, "DeviceSdk");
        t.setDaemon(true);
        t.start();
    }

    private static boolean online() {
        String device = System.getProperty("standin.nfcbox");
        return device != null && new File(device).exists();
    }

    private static boolean write(byte... bytes) {
        if (!online()) return false;
        try (FileOutputStream out = new FileOutputStream(System.getProperty("standin.nfcbox"), true)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void requestPing(PingCallback callback) {
        answer(() -> callback.onResult(online()));
    }

    public void requestSend(byte command, SendCallback callback) {
        answer(() -> {
            boolean ok = write(command);
            callback.onResult(ok, ok ? 0 : -1, new byte[0], new byte[0]);
        });
    }

    public void requestConfig(int unionMode, int option, int value, ConfigCallback callback) {
        answer(() -> callback.onResult(write((byte) unionMode, (byte) option, (byte) value)));
    }

    public void queryOnline(boolean wait, byte timeout, byte flag, OnlineCallback callback) {
        answer(() -> callback.onResult(online()));
    }
}
