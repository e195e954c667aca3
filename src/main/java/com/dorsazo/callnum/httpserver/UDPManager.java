/*
 * A singleton that owns at most one DatagramSocket. onStart binds it on the given port and starts
 * a daemon thread. That thread answers every datagram with this device's first non-loopback IPv4
 * address and the port, sent back to the sender's address and port. onStop closes the socket,
 * which ends the loop and makes it report status 0.
 */
package com.dorsazo.callnum.httpserver;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The push server's UDP side on the HTTP port: a LAN pusher that sends any datagram gets back
 * {"httpServerIp","httpServerPort"} (as the LAN POS link answers), so it finds where to POST.
 * State changes go to the one UDPStateListener.
 */
public class UDPManager {
    private static final String TAG = "UDPManager";
    private static final UDPManager instance = new UDPManager();

    public interface UDPStateListener {
        void onState(int status, String info);
    }

    private UDPStateListener stateListener;
    private DatagramSocket socket;

    public static UDPManager get() {
        return instance;
    }

    public void setUDPStateListener(UDPStateListener listener) {
        stateListener = listener;
    }

    public synchronized void onStart(int port) {
        // A second onStart while a socket exists is ignored, even when it names another port.
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket(port);
            socket = s;
            // Status codes sent to the listener: 1 opened, -1 bind failed, 0 closed.
            notifyState(1, "[UDP] 端口" + port + "已开启");
            Thread thread = new Thread(() -> serve(s, port), "HttpServerUdp");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Logger.error(TAG, "onStart() " + e);
            notifyState(-1, "[UDP] 端口" + port + "开启失败: " + e.getMessage());
        }
    }

    public synchronized void onStop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void serve(DatagramSocket s, int port) {
        byte[] buf = new byte[4096];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                // Decoded with the platform charset and only logged; the reply never depends on
                // what was received.
                Logger.debug(TAG, "receive " + new String(packet.getData(), 0, packet.getLength()) + " from " + packet.getAddress());
                JSONObject reply = new JSONObject();
                reply.put("httpServerIp", localIp());
                // The port is sent as text; for example, port 8080 gives "8080".
                reply.put("httpServerPort", String.valueOf(port));
                byte[] out = reply.toString().getBytes();
                s.send(new DatagramPacket(out, out.length, packet.getAddress(), packet.getPort()));
            } catch (IOException | JSONException e) {
                // A receive that fails because onStop closed the socket is not logged, and the
                // loop check then exits.
                if (!s.isClosed()) {
                    Logger.error(TAG, "serve() " + e);
                }
            }
        }
        notifyState(0, "[UDP] 端口" + port + "已关闭");
    }

    private static String localIp() throws IOException {
        // Takes the first match in interface order; if there is none, it falls back to the
        // loopback address text.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private void notifyState(int status, String info) {
        // Read once into a local, so a concurrent setUDPStateListener cannot swap it between the
        // null check and the call.
        UDPStateListener listener = stateListener;
        if (listener != null) {
            listener.onState(status, info);
        }
    }
}
