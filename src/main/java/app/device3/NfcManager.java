/*
 * Owns one NfcDriver for the process and, once start7 is called, forwards each driver callback as
 * a system broadcast whose extras carry an int type and a String message. NFC-A and NFC-B messages
 * are tagged with the fixed codes in statusNfcA and statusNfcB. Errors and status changes reuse
 * the driver's own code, so receivers must tell these apart by value. stop only stops the driver
 * and leaves the listener in place.
 */
package app.device3;

import android.content.Intent;
import android.util.Log;

import ashy.earl.common.app.App;
import app.util.Logger;

/**
 * Singleton that relays every NfcDriver event to the rest of the system as a
 * "com.dorsazo.hardware.dknfc" broadcast.
 */
public class NfcManager {
    private final String tag = "DKNfcManager";
    private final String typeKey = "type";
    private final String msgKey = "msg";

    private final int statusNfcA = 9249;
    private final int statusNfcB = 15693;

    private static NfcManager instance;
    private final NfcDriver driver;
    /**
     * One Intent is reused for every broadcast. Each call overwrites both extras before sending,
     * so a receiver never sees a message left over from an earlier event.
     */
    private Intent broadcastIntent = new Intent("com.dorsazo.hardware.dknfc");

    //初始化
    private NfcManager() {
        driver = new NfcDriver();
    }

    //获取单例
    public static NfcManager getInstance() {
        // Unsynchronized fast path. The lock is taken only while instance is still null, and the
        // second check inside it stops two racing threads from each building a driver.
        if (instance != null) {
            return instance;
        }
        synchronized (NfcManager.class) {
            if (instance == null) {
                instance = new NfcManager();
            }
        }
        return instance;
    }

    private void broadcastStatus(int type, String msg) {
        broadcastIntent.putExtra(typeKey, type);
        broadcastIntent.putExtra(msgKey, msg);
        App.requireContext().sendBroadcast(broadcastIntent);
    }

    public void start7() {
        driver.setListener(new NfcDriver.NfcListener() {
            @Override
            public void onNfcBMessage(String msg, String str) {
                Logger.debug(tag, "onMessage() status = " + statusNfcB + ", msg = " + str);
                broadcastStatus(statusNfcB, str);
            }

            @Override
            public void onError(int code, String msg) {
                Logger.error(tag, "onError code = " + code + ", msg = " + msg);
                broadcastStatus(code, msg);
            }

            @Override
            public void onStatusChange(int status, String msg) {
                Logger.warn(tag, "onStatusChange() status = " + status + ", msg = " + msg);
                broadcastStatus(status, msg);
            }

            @Override
            public void onNfcAMessage(String msg) {
                Logger.debug(tag, "onMessage() status = " + statusNfcA + ", msg = " + msg);
                broadcastStatus(statusNfcA, msg);
            }
        });

        // The listener is set before start, so events raised as soon as the driver starts already
        // have somewhere to go.
        driver.start();

        Log.d(tag, "start() ");
    }

    public void stop() {
        driver.stop();
    }


}
