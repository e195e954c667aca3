/*
 * Keeps one shared UDP socket and routes text through it for any registered listeners. Bytes from
 * the socket's data listener are posted as MSG_DATA to a background handler thread, turned into a
 * string there and passed to every UdpListener. Strings given to send are posted as MSG_SEND and
 * written as UTF-8 on that same thread. Network changes start or close the socket, and socket
 * exceptions queue a delayed restart, so all socket control funnels through the static socket and
 * handler.
 */
package udpsocket;

import app.util.Logger;
import app.util.NetworkMonitor;
import net.renvavik.ServerAddress;
import app.udp.AsyncUdpSocket;
import app.udp.UdpEndpoint;
import app.udp.UdpSocket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpManager {
    private final String tag = "UdpManager";
    /**
     * Set by the constructor; every queued send, receive and restart runs on its looper.
     */
    private static Handler handler;
    /**
     * Shared by startClient and startServer: whichever runs first while this is null fixes the
     * port order, and later calls reuse it until stop clears it.
     */
    private static AsyncUdpSocket socket;
    public static final int MSG_DATA = 0x11;
    public static final int MSG_SEND = 0x12;
    /**
     * Posted with a 5000 ms delay; pending copies are removed first, so a burst of exceptions
     * collapses into one restart.
     */
    public static final int MService_RESTART = 0x13;

    private final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    private final String broadcastAddress = "255.255.255.255";
    private final int sendPort = 34318;
    private final int receivePort = 34317;
    private boolean useBroadcast = true;
    private final NetworkMonitor.NetworkListener connectivityCallback = (connected, type, extra)
            -> onConnectivityChanged(connected, type, extra);

    /**
     * Its looper backs handler, so it must be started before handler is built.
     */
    private static final HandlerThread handlerThread = new HandlerThread("ASocket");

    /**
     * onMessage runs on the handler thread; onStarted2 and onException2 run on whatever thread
     * calls the socket's state listener.
     */
    public interface UdpListener {
        void onMessage(String msg);

        void onStarted2();

        void onException2(Exception e);
    }


    /**
     * The copy-on-write list lets listeners be added or removed while a notify loop runs; adding
     * the same listener twice makes it get each callback twice.
     */
    public void addListener(UdpListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UdpListener listener) {
        listeners.remove(listener);
    }

    /**
     * 出现异常时，若网络已连接则5秒后重启socket
     */
    UdpSocket.StateListener stateListener = new UdpSocket.StateListener() {
        @Override
        public void onStarted() {
            Logger.debug(tag, " [ASocket] onStarted() ");
            notifyStarted();
        }

        @Override
        public void onClosed() {
            Log.d(tag, " [ASocket] onClosed()");
        }

        @Override
        public void onException(Exception e) {
            Logger.debug(tag, " [ASocket] onException() " + e.getMessage());
            notifyException(e);
            // When offline no restart is queued; onConnectivityChanged starts the socket again
            // once the network returns.
            if (networkMonitor.isConnected()) {
                handler.removeMessages(MService_RESTART);
                handler.sendEmptyMessageDelayed(MService_RESTART, 5000);
            }
        }
    };

    private void notifyException(Exception e) {
        for (UdpListener listener : (List<UdpListener>) listeners) {
            listener.onException2(e);
        }
    }

    /**
     * With no socket the message is dropped; otherwise the write happens later on the handler
     * thread, so the caller does not wait on the network.
     */
    public void send(String msg) {
        if (null == socket) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_SEND, msg));
    }

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA: {
                    byte[] data = (byte[]) msg.obj;
                    handleData(data);
                    break;
                }
                case MSG_SEND: {
                    String sendMsg = (String) msg.obj;
                    sendText(sendMsg);
                    break;
                }
                case MService_RESTART: {
                    // Guards against a stop that ran during the 5-second delay; otherwise the same
                    // socket object is closed and then started again.
                    if (socket != null) {
                        socket.close();
                        socket.start();
                    }
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which for a plain
            // Handler does nothing.
            return false;
        }
    };

    private void handleData(byte[] data) {
        String msg = new String(data);
        // A zero-length datagram gives an empty string and is dropped before any listener sees it.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        notifyMessage(msg);
    }

    UdpSocket.DataListener dataListener = new UdpSocket.DataListener() {
        @Override
        public void onData(byte[] data) {
            // Decoding and listener calls are moved off the thread that delivers data.
            handler.sendMessage(handler.obtainMessage(MSG_DATA, data));
        }
    };

    private static UdpManager instance;
    private final List listeners = new CopyOnWriteArrayList();

    /**
     * Double-checked creation: the lock is taken only while no instance exists.
     */
    public static UdpManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (UdpManager.class) {
            if (instance == null) {
                instance = new UdpManager();
            }
        }
        return instance;
    }

    private UdpManager() {
        // The thread must be running before getLooper, which returns null for a thread that has
        // not started.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        networkMonitor.addListener(connectivityCallback);
    }

    private static void onConnectivityChanged(boolean connected, String type, String reason) {
        if (null == socket) {
            return;
        }
        // A socket that is already connected is not started twice; on loss it is closed but kept,
        // so it can be started again later.
        if (connected) {
            if (socket.isConnected()) {
                return;
            }
            socket.start();
        } else {
            socket.close();
        }
    }

    private void sendText(String text) {
        // Checked again because stop may have cleared the socket after send queued this text.
        if (socket != null) {
            byte[] buffer = text.getBytes(StandardCharsets.UTF_8);
            socket.write(buffer);
        }
    }

    private void notifyMessage(String msg) {
        for (Object listener : listeners) {
            ((UdpListener) listener).onMessage(msg);
        }
    }

    private void notifyStarted() {
        for (Object listener : listeners) {
            ((UdpListener) listener).onStarted2();
        }
    }

    public void startClient(ServerAddress serverAddress) {
        // The endpoint gets primaryPort then secondaryPort; startServer swaps them. With primary
        // 5000 and secondary 5001, a client endpoint gets (5000, 5001) and a server endpoint
        // (5001, 5000).
        if (socket == null) {
            UdpEndpoint clientSocket = new UdpEndpoint(broadcastAddress,
                    serverAddress.primaryPort,
                    serverAddress.secondaryPort);
            socket = new AsyncUdpSocket(clientSocket);
        }
        useBroadcast = false;
        // A socket that is already connected returns here and keeps the listeners it already has.
        if (socket.isConnected()) {
            return;
        }
        socket.setDataListener(dataListener);
        socket.setStateListener(stateListener);
        socket.start();
    }

    public void startServer(ServerAddress serverAddress) {
        if (socket == null) {
            UdpEndpoint serverSocket = new UdpEndpoint(broadcastAddress,
                    serverAddress.secondaryPort,
                    serverAddress.primaryPort);
            socket = new AsyncUdpSocket(serverSocket);
        }
        useBroadcast = true;
        if (socket.isConnected()) {
            return;
        }
        socket.setDataListener(dataListener);
        socket.setStateListener(stateListener);
        socket.start();
    }

    /**
     * Clearing socket makes the next start build a new endpoint; queued sends and restarts then
     * find null and do nothing.
     */
    public void stop() {
        if (socket != null) {
            socket.close();
        }
        socket = null;
    }
}
