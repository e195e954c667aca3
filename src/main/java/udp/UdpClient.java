/*
 * Runs one UDP socket that both listens and broadcasts; setPorts must come before start, which
 * binds localPort, while sendMessage reads remotePort on each send. start opens the socket and a
 * daemon reader thread, and received datagrams and errors are posted to the main looper and passed
 * to every listener. sendMessage sends from a new thread per call, and stop closes the socket,
 * which also ends the reader.
 */
package udp;

import android.os.Handler;
import android.os.Looper;

import app.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UDP broadcast client: bound to the local port, it broadcasts to the remote port and hands each
 * datagram it receives to the listeners on the main looper. A broadcast address listed in
 * -Dnetcore.loopback.hosts is sent to 127.0.0.1, as the shared clients do for listed hosts.
 */
public class UdpClient {
    private static final String BROADCAST_ADDRESS = "255.255.255.255";
    private final String tag = "UdpClient";
    /**
     * Copy-on-write, so the main thread can iterate it in posted callbacks while other threads add
     * or remove listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int localPort;
    private int remotePort;
    /**
     * volatile because sendMessage reads it without the lock that start and stop hold; null means
     * not started or stopped.
     */
    private volatile DatagramSocket socket;

    public interface Listener {
        void onRestart();

        void onError(Exception e);

        void onMessage(String data);
    }

    public void setPorts(int localPort, int remotePort) {
        this.localPort = localPort;
        this.remotePort = remotePort;
    }

    /**
     * A listener already present isn't added twice, so it won't get each event twice.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Opens the socket on a reader thread; listeners get onRestart once it is open. */
    public synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            // Created unbound so address reuse can be switched on before bind; broadcast must be
            // enabled to send to 255.255.255.255.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            // Binds the wildcard address at localPort; if setPorts was never called, localPort is
            // still 0 and the system picks a free port.
            s.bind(new InetSocketAddress(localPort));
            socket = s;
        } catch (Exception e) {
            Logger.error(tag, "start failed: " + e);
            // On a bind failure socket stays null, the error reaches listeners on the main thread,
            // and no reader starts.
            handler.post(() -> notifyError(e));
            return;
        }
        // The reader gets its own reference, so after stop nulls the field it still sees the
        // closed socket and leaves its loop.
        final DatagramSocket s = socket;
        Thread reader = new Thread(() -> read(s), "UdpClient-" + localPort);
        // Daemon, so a reader blocked in receive doesn't keep the process alive.
        reader.setDaemon(true);
        reader.start();
        handler.post(() -> {
            for (Listener l : listeners) {
                l.onRestart();
            }
        });
    }

    private void read(DatagramSocket s) {
        // One buffer serves every receive; a datagram longer than 8192 bytes is cut to that
        // length.
        byte[] buf = new byte[8192];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                // The text is built before posting, so the next receive overwriting buf can't
                // change a message still waiting on the main thread.
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                handler.post(() -> {
                    for (Listener l : listeners) {
                        l.onMessage(msg);
                    }
                });
            } catch (Exception e) {
                // After stop, the closed socket makes receive throw; that case ends the thread
                // quietly, and only a failure on an open socket reaches onError.
                if (!s.isClosed()) {
                    handler.post(() -> notifyError(e));
                }
                return;
            }
        }
    }

    /** Broadcasts the message to the remote port, off the calling thread. */
    public void sendMessage(String message) {
        // Reads the socket once; a send before start or after stop is dropped without an error.
        final DatagramSocket s = socket;
        if (s == null) {
            return;
        }
        new Thread(() -> {
            try {
                boolean loopback = Arrays.asList(System.getProperty("netcore.loopback.hosts", "").split(",")).contains(BROADCAST_ADDRESS);
                InetAddress to = loopback ? InetAddress.getLoopbackAddress() : InetAddress.getByName(BROADCAST_ADDRESS);
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(data, data.length, to, remotePort));
            } catch (Exception e) {
                Logger.error(tag, "send failed: " + e);
                handler.post(() -> notifyError(e));
            }
        }, "UdpClient-send").start();
    }

    public synchronized void stop() {
        if (socket != null) {
            // Closing unblocks the reader's receive; nulling the field lets a later start open a
            // new socket.
            socket.close();
            socket = null;
        }
    }

    private void notifyError(Exception e) {
        for (Listener l : listeners) {
            l.onError(e);
        }
    }
}
