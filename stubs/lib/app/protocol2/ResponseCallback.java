// Stand-in for the NFC box's device SDK (vendor code with its USB link, not in the repository nor on any
// registry): only the members DeviceCommander calls. The device answers each request on its own thread.
package app.protocol2;

import android.content.Context;

/**
 * Asynchronous requests to the device; each answer comes back on the SDK's thread. The stand-in device
 * is online, answers pings and accepts every command and configuration.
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

    public void requestPing(PingCallback callback) {
        answer(() -> callback.onResult(true));
    }

    public void requestSend(byte command, SendCallback callback) {
        answer(() -> callback.onResult(true, 0, new byte[] {command}, new byte[0]));
    }

    public void requestConfig(int unionMode, int option, int value, ConfigCallback callback) {
        answer(() -> callback.onResult(true));
    }

    public void queryOnline(boolean wait, byte timeout, byte flag, OnlineCallback callback) {
        answer(() -> callback.onResult(true));
    }
}
