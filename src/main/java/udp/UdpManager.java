/*
 * Keeps one socket bound to PORT and a reader thread that turns each datagram into its sender's
 * address and its UTF-8 text. Each pair is posted to the main thread, parsed as JSON and passed to
 * every listener according to the value of "type". start, stop and the listener list share this
 * object's monitor, and dispatch drops datagrams still queued when stop ran.
 */
package udp;

import android.os.Handler;
import android.os.Looper;

import app.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Finds the HLL POS on the LAN: listens for the POS's UDP broadcasts on {@link #PORT} and tells
 * the listeners, on the main thread, what each one says. The POS's address is the sender of the
 * datagram. A broadcast is a JSON text whose "type" is
 * "host" (POS 2.5 and its HTTP "port"), "old" (POS 2.0 with the plugin, polled on port 8999),
 * "call", "menu" (new data to fetch) or "order" (the current order changed, at "url").
 */
public class UdpManager {
    private static final String TAG = "UdpManager";
    public static final int PORT = 8998;

    public interface UdpListener {
        void onUDPHostAddress(String ip, int port);

        void onUDPOldAddress(String ip);

        void onUDPToCall();

        void onUDPToMenu();

        void onUDPToOrder(String url);
    }

    private static UdpManager instance;

    /**
     * Unlocked fast path once created; the first callers lock the class and check again, so only
     * one manager exists.
     */
    public static UdpManager getInstance() {
        if (instance != null) return instance;
        synchronized (UdpManager.class) {
            if (instance == null) instance = new UdpManager();
            return instance;
        }
    }

    /**
     * Guarded by this object's monitor; dispatch iterates a copy taken under it.
     */
    private final List<UdpListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DatagramSocket socket;
    private volatile Thread readThread;

    private UdpManager() {
    }

    public synchronized void addListener(UdpListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(UdpListener listener) {
        listeners.remove(listener);
    }

    public boolean isRunning() {
        // True from a successful start until stop; a failed bind leaves it false.
        return readThread != null;
    }

    public synchronized void start() {
        if (readThread != null) return;
        try {
            // Unbound at first so reuse can be set before bind, letting other sockets on the
            // device share the port.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(PORT));
            socket = s;
        } catch (Exception e) {
            // The error is only logged and readThread stays null, so a later start tries again.
            Logger.error(TAG, "start() bind " + PORT + " failed: " + e.getMessage());
            return;
        }
        final DatagramSocket s = socket;
        // The thread takes the socket as a parameter, so stop nulling the field can't race with
        // the loop.
        readThread = new Thread(() -> readLoop(s), "HLL-UDP");
        readThread.start();
        Logger.debug(TAG, "start() listening on " + PORT);
    }

    public synchronized void stop() {
        // Closing makes the blocked receive throw, which breaks the read loop.
        if (socket != null) socket.close();
        socket = null;
        readThread = null;
    }

    private void readLoop(DatagramSocket s) {
        // Reused between receives; a datagram beyond 4096 bytes is cut to that size, so a longer
        // JSON text fails to parse.
        byte[] buf = new byte[4096];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (Exception e) {
                break;
            }
            String ip = packet.getAddress().getHostAddress();
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Both strings are built before posting, so reusing buf for the next datagram is
            // harmless.
            mainHandler.post(() -> dispatch(ip, text));
        }
    }

    private void dispatch(String ip, String text) {
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (Exception e) {
            Logger.debug(TAG, "ignored broadcast from " + ip + ": " + text);
            return;
        }
        List<UdpListener> targets;
        synchronized (this) {
            // A datagram posted just before stop still runs here, and the null socket drops it;
            // the copy lets listeners add or remove themselves during the callbacks.
            if (socket == null) return;
            targets = new ArrayList<>(listeners);
        }
        // optString gives "" when type is missing, which matches no case, so unknown or missing
        // types reach no listener.
        String type = msg.optString("type");
        for (UdpListener l : targets) {
            switch (type) {
                case "host":
                    // optInt yields 0 when "port" is absent or not a number, so such a host
                    // message reports port 0.
                    l.onUDPHostAddress(ip, msg.optInt("port"));
                    break;
                case "old":
                    l.onUDPOldAddress(ip);
                    break;
                case "call":
                    l.onUDPToCall();
                    break;
                case "menu":
                    l.onUDPToMenu();
                    break;
                case "order":
                    // A missing url arrives as "".
                    l.onUDPToOrder(msg.optString("url"));
                    break;
            }
        }
    }
}
