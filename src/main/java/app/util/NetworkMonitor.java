/*
 * Tracks whether a network is active, plus its type name and extra info, and tells listeners when
 * any of them changes. checkNetwork compares ConnectivityManager's active network against the
 * cached fields, updates them and calls each listener. It runs at construction, from the broadcast
 * receiver, and from a main-looper handler that re-checks 30 seconds after the network is lost.
 * The receiver is registered only while at least one listener is present.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ashy.earl.common.app.App;

import java.util.Objects;

/** network status monitor */
public class NetworkMonitor {
    private static NetworkMonitor instance;

    private boolean connected;
    private boolean registered;
    private boolean checkPending;
    private Context context;
    private Handler handler;
    private String typeName;
    private String extraInfo;

    private UniqueList listeners;
    private ConnectivityManager connectivityManager;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent data) {
            checkNetwork();
        }
    };

    /**
     * The placeholder values differ from a real network state, so the first checkNetwork normally
     * sees a change and copies the real state in.
     */
    private NetworkMonitor(Context c) {
        typeName = "unset"; // use `null` for no network
        extraInfo = typeName;
        connected = true;

        context = c.getApplicationContext();
        listeners = new UniqueList();
        connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        // Message 1 is the delayed re-check; clearing checkPending first means a still-pending
        // flag is never left behind once it has fired.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                checkPending = false;
                checkNetwork();
                return true;
            }
        });
        loadInitialState();
        checkNetwork();
    }

    /**
     * Lazily creates the single instance from the app's context, checking again under the class
     * lock so two threads cannot both create it.
     */
    public static NetworkMonitor getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (NetworkMonitor.class) {
            if (instance == null) {
                instance = new NetworkMonitor(App.requireContext());
            }

            return instance;
        }
    }

    private void loadInitialState() {
        if (typeName != null) {
            return;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        connected = info != null;
        if (connected) {
            typeName = info.getTypeName();
            extraInfo = info.getExtraInfo();
        }
    }

    /**
     * Without an active network the type becomes null but the last extra info is kept. For
     * example, losing Wi-Fi records connected false and type null, queues one re-check in 30
     * seconds and notifies listeners. If the network is still gone then, nothing differs and no
     * further re-check is queued.
     */
    private void checkNetwork() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean nowActive = info != null;
        String nowName = nowActive ? info.getExtraInfo() : extraInfo;
        String nowType = nowActive ? info.getTypeName() : null;

        if (connected != nowActive || !same(nowType, typeName) || !same(nowName, extraInfo)) {
            if (Logger.isLoggable("network", Log.DEBUG)) {
                Logger.debugFormat("network", "%s~network change, lastActive:%b, nowActive:%b, lastType:%s, nowType:%s, lastName:%s, nowName:%s", "networkHelper", connected, nowActive, typeName, nowType, extraInfo, nowName);
            }
            connected = nowActive;
            typeName = nowType;
            extraInfo = nowName;

            // Any queued re-check is dropped on every change; only a change to disconnected queues
            // a new one.
            if (checkPending) {
                checkPending = false;
                handler.removeMessages(1);
            }

            if (!nowActive) {
                checkPending = true;
                handler.sendEmptyMessageDelayed(1, 30000); // re-check once after 30 seconds
            }
            // UniqueList iterates a snapshot, so a listener may add or remove listeners during its
            // callback.
            for (NetworkListener listener : (Iterable<NetworkListener>) listeners) {
                listener.onNetworkChanged(nowActive, nowType, nowName);
            }
        } else if (Logger.isLoggable("network", Log.DEBUG)) {
            Logger.debugFormat("network", "%s~network change - we don't care.", "networkHelper");
        }

    }

    /**
     * UniqueList ignores null and duplicate listeners. The receiver is registered on the first
     * real listener, for the system connectivity action and an app-specific self-check action that
     * also leads to checkNetwork.
     */
    public synchronized void addListener(NetworkListener l) {
        listeners.add(l);
        if (!listeners.isEmpty() && !registered) {
            registered = true;
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction(App.getPackageName() + ".action_self_network_check");
            context.registerReceiver(receiver, filter);
            if (Logger.isLoggable("network", Log.DEBUG)) {
                Logger.debugFormat("network", "%s~enable network change listener.", "networkHelper");
            }
        }
    }

    public synchronized String getType() {
        return typeName;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Unregisters the receiver once the last listener leaves, pairing with the registration in
     * addListener.
     */
    public synchronized void removeListener(NetworkListener l) {
        if (l == null) {
            return;
        }

        listeners.remove(l);
        if (listeners.isEmpty() && registered) {
            registered = false;
            context.unregisterReceiver(receiver);
            if (Logger.isLoggable("network", Log.DEBUG)) {
                Logger.debugFormat("network", "%s~disable network change listener.", "networkHelper");
            }
        }
    }

    static boolean same(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public interface NetworkListener {
        void onNetworkChanged(boolean isConnected, String typeName, String extra);
    }
}
