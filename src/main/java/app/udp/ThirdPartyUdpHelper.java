/*
 * Keeps one process-wide UDP socket that broadcasts to a fixed remote port, listens on a fixed
 * local port, and relays text between that socket and registered listeners. start builds the
 * socket on first use and attaches the data and state callbacks. sendMulticast queues outgoing
 * strings on a background handler thread, which writes them as UTF-8. Received bytes reach
 * listeners as strings. Socket exceptions and sends on a closed socket notify listeners and, while
 * the network monitor reports a connection, schedule one close-and-restart 5 seconds later.
 * Network changes from the monitor start or close the existing socket.
 */
package app.udp;

import app.util.Logger;
import app.util.NetworkMonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 与第三方应用的通信助手
 */
public class ThirdPartyUdpHelper {

    private final String tag = "ThirdPartyUDPHelper";

    private static Handler handler;
    private final static int MSG_CODE_DATA_RECEIVED = 0x11;
    private final static int MSG_CODE_DATA_SEND = 0x12;
    private final static int MSG_CODE_RESET = 0x13;

    private static ThirdPartyUdpHelper instance;
    private List<Listener> listeners;

    private final NetworkMonitor socket = NetworkMonitor.getInstance();
    private static AsyncUdpSocket udpSocket;

    private final static String BROADCAST_ADDRESS = "255.255.255.255";

    private int localPort = 0;
    private int remotePort = 0;

    private boolean active = true;

    /**
     * Double-checked creation: the first check skips locking once the instance exists, and the
     * second check inside the lock stops two racing threads from each building one.
     */
    public static ThirdPartyUdpHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ThirdPartyUdpHelper.class) {
            if (instance == null) {
                instance = new ThirdPartyUdpHelper();
            }
            return instance;
        }
    }

    /**
     * 使用 setPorts 接口初始化 本地和远程端口
     */
    private ThirdPartyUdpHelper() {
        // Copy-on-write lets the notify loops iterate while other threads add or remove listeners,
        // without a ConcurrentModificationException.
        listeners = new CopyOnWriteArrayList<>();

        // Sends and delayed resets run one at a time, in order, on this dedicated thread's looper.
        HandlerThread handlerThread = new HandlerThread("ASocket" + getClass());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);

        // From here on, network changes reach updateConnection; nothing in this class unregisters
        // it.
        socket.addListener(connectionListener);

        // Both ports must be nonzero before start runs, because start throws otherwise.
        setPorts(28421, 28422);
    }

    private void setPorts(int localPort, int remotePort) {
        this.localPort = localPort;
        this.remotePort = remotePort;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * 发送UDP广播数据
     *
     * @param message 数据内容
     */
    public void sendMulticast(String message) {
        // With no socket, before start or after stop, the message is dropped without any
        // notification.
        if (udpSocket != null) {
            Logger.warn(tag, "sendUdpMulticast: aSocket.isConnected() = " + udpSocket.isOpen() + " , aSocket.data = " + message);
            // A closed socket is reported as an error and the message is not kept for a retry.
            // Removing any pending reset first means repeated failures leave a single reset 5000
            // ms out instead of stacking them.
            if (!udpSocket.isOpen()) {
                notifyError(new RuntimeException("sendUdpMulticast failed, reset!"));
                if (socket.isConnected()) {
                    handler.removeMessages(MSG_CODE_RESET);
                    handler.sendEmptyMessageDelayed(MSG_CODE_RESET, 5000);
                }
                return;
            }
            // The write runs on the handler thread, not on the caller's thread.
            handler.sendMessage(handler.obtainMessage(MSG_CODE_DATA_SEND, message));
        }
    }

    /**
     * 启动udp服务
     */
    public void start() {
        // A zero port aborts with an Error, not an Exception, so a catch of Exception around start
        // does not catch it.
        if (localPort == 0 || remotePort == 0) {
            throw new ExceptionInInitializerError("udp Port is not init!");
        }
        // The socket is reused across start calls; after stop nulls it, the next start builds a
        // fresh one with the same endpoint.
        if (udpSocket == null){
            UdpEndpoint udpEndpoint = new UdpEndpoint(BROADCAST_ADDRESS, remotePort, localPort);
            udpSocket = new AsyncUdpSocket(udpEndpoint);
        }
        active = true;
        // An already-connected socket keeps its listeners and is not restarted.
        if (udpSocket.isConnected()) {
            return;
        }
        udpSocket.setDataListener(dataListener);
        udpSocket.setStateListener(stateListener);
        udpSocket.start();
    }

    /**
     * 停止转发UDP数据
     */
    public void stop() {
        if (udpSocket != null) {
            udpSocket.close() ;
        }
        // With the field null, later sends, resets and network callbacks do nothing until start
        // runs again.
        udpSocket = null;
    }

    private final NetworkMonitor.NetworkListener connectionListener = ThirdPartyUdpHelper::updateConnection;

    /**
     * Acts only on a socket that start created, and ignores both string arguments. On disconnect
     * it closes the socket but keeps the reference, so the next reconnect can start it again.
     */
    private static void updateConnection(boolean connected, String s, String s1) {
        if (udpSocket == null){return;}
        if (connected) {
            if (udpSocket.isConnected()) {
                return;
            }
            udpSocket.start();
        } else {
            udpSocket.close();
        }
    }

    private void notifyMessage(String msg) {
        for (Listener listener : listeners) {
            listener.onMessage(msg);
        }
    }

    private void notifyError(Exception e) {
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    private void handleReceived(byte[] bytes) {
        String msg = new String(bytes);
        Log.d(tag, "ThirdPartyUDPHelper Socket ReceiveMsg = " + msg);
        // Empty payloads are logged but not passed to listeners.
        if (TextUtils.isEmpty(msg)) { return; }
        notifyMessage(msg);
    }

    private void notifyStartedListeners() {
        for (Listener listener : listeners) {
            listener.onStarted();
        }
    }

    private void writeToSocket(String msg) {
        if (udpSocket != null) {
            Log.d(tag, "ThirdPartyUDPHelper socketWrite: msg = " + msg);
            udpSocket.write(msg.getBytes(StandardCharsets.UTF_8));
        }
    }

    UdpSocket.StateListener stateListener = new UdpSocket.StateListener() {


        @Override
        public void onStarted() {
            Logger.debug(tag, " [ASocket] onStarted() ");
            notifyStartedListeners();
        }


        @Override
        public void onClosed() {
            Log.d(tag, " [ASocket] onClosed()");
        }


        // Forwards the exception and, while the network is up, schedules the same debounced
        // 5-second reset as a send on a closed socket.
        @Override
        public void onException(Exception e) {
            Logger.debug(tag, " [ASocket] onException() " + e.getMessage());
            notifyError(e);
            if (socket.isConnected()) {
                handler.removeMessages(MSG_CODE_RESET);
                handler.sendEmptyMessageDelayed(MSG_CODE_RESET, 5000);
            }
        }
    };

    /**
     * Runs on the handler thread. A reset closes and then starts the same socket object. Returning
     * false lets the Handler fall through to its own handleMessage.
     */
    private boolean handleMessage(Message msg) {
        if (msg.what == MSG_CODE_DATA_RECEIVED) {
            byte[] bytes = (byte[]) msg.obj;
            handleReceived(bytes);
        } else if (msg.what == MSG_CODE_DATA_SEND) {
            String data = (String) msg.obj;
            writeToSocket(data);
        } else if (msg.what == MSG_CODE_RESET){
            if (udpSocket != null){
                udpSocket.close();
                udpSocket.start();
            }
        }
        return false;
    }

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return ThirdPartyUdpHelper.this.handleMessage(msg);
        }
    };

    /**
     * Incoming data is handled on whatever thread the socket delivers it on, not through the
     * handler.
     */
    UdpSocket.DataListener dataListener = new UdpSocket.DataListener() {
        @Override
        public void onData(byte[] data) {
            handleReceived(data);
        }
    };

    public interface Listener {
        void onStarted();
        void onError(Exception e);
        void onMessage(String message);
    }

}
