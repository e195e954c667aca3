/*
 * Wraps one OkHttp WebSocket with a heartbeat, reconnects and network-aware state tracking. setup3
 * stores the URL and listener and opens the socket. Socket callbacks move an integer state and
 * report it through the listener only when it changes, and text frames go to onCmd. A
 * NetworkMonitor listener drops the client when the network is lost and reopens it when the
 * network returns after an error or wait. Failures that happen before close() reconnect at once.
 */
package callnum2;

import app.util.Logger;
import app.util.NetworkMonitor;

import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

import com.dorsazo.net.NetCore;

class SocketClient {
    // 1 idle, 2 connecting, 3 connected, 4 error, 5 wait-network, 6 closing
    private int state;
    private String url;
    private OkHttpClient client;
    private WebSocket webSocket;
    private SocketClient.CallNumListener listener;
    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    private NetworkMonitor.NetworkListener networkListener;
    /**
     * The timer and the closed flag are touched from OkHttp callback threads, the Timer thread and
     * callers, hence volatile.
     */
    private volatile Timer heartBeatTimer;
    private volatile boolean closed;

    public SocketClient() {
        this.state = 1;
        this.networkListener = new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(boolean hasNetwork, String type, String ssid) {
                // State 1 (idle) means never set up or cleanly closed, so network changes are
                // ignored until setup3 runs.
                if (state != 1) {
                    if (hasNetwork) {
                        // Only the error and wait-network states reopen; a socket that is
                        // connecting, connected or closing is left alone.
                        if (state == 4 || state == 5) {
                            openSocket();
                        }

                    } else {
                        if (client != null) {
                            client.dispatcher().cancelAll();
                            client = null;
                        }

                        updateState(5, "");
                    }
                }
            }
        };
        if (this.networkMonitor == null) {
            this.networkMonitor = NetworkMonitor.getInstance();
        }

        this.networkMonitor.addListener(this.networkListener);
    }

    /**
     * Builds a fresh client from the shared NetCore client with its own Dispatcher and 3 s
     * timeouts. The webSocket field is filled only later, in onOpen.
     */
    private void openSocket() {
        this.client = null;
        this.client = NetCore.getInstance().getHttpClient(3000L).newBuilder().dispatcher(new Dispatcher()).connectTimeout(3L, TimeUnit.SECONDS).readTimeout(3L, TimeUnit.SECONDS).writeTimeout(3L, TimeUnit.SECONDS).build();
        if (this.client != null) {
            Request request = (new Request.Builder()).url(this.url).build();
            WebSocketListener socketListener = new WebSocketListener();
            this.client.newWebSocket(request, socketListener);
        } else {
            this.client = NetCore.getInstance().getHttpClient(3000L).newBuilder().dispatcher(new Dispatcher()).connectTimeout(3L, TimeUnit.SECONDS).readTimeout(3L, TimeUnit.SECONDS).writeTimeout(3L, TimeUnit.SECONDS).build();
            Request request = (new Request.Builder()).url(this.url).build();
            WebSocketListener socketListener = new WebSocketListener();
            this.client.newWebSocket(request, socketListener);
        }

        // Shutdown still runs the connect call already queued on this dispatcher but refuses any
        // later submissions to it.
        this.client.dispatcher().executorService().shutdown();
    }

    /**
     * A heartbeat every 25 s after open. Each open replaces the previous Timer thread.
     */
    private void startHeartBeat() {
        if (this.heartBeatTimer != null) {
            this.heartBeatTimer.cancel();
        }
        this.heartBeatTimer = new Timer();
        this.heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String heartbeatJson = "{\"type\":\"heartbeat\",\"user_id\":\"heartbeat\"}";
                // onOpen assigns webSocket before it starts the timer, so the first send, 25 s
                // later, has a socket to use.
                SocketClient.this.webSocket.send(heartbeatJson);
            }
        }, 25000L, 25000L);
    }

    /**
     * Cancels the old client's calls, then reopens at once if the network is up, or else waits for
     * the network listener to reopen.
     */
    private void retryConnect() {
        if (this.client != null) {
            this.client.dispatcher().cancelAll();
            this.client = null;
        }

        if (this.networkMonitor.isConnected()) {
            this.openSocket();
        } else {
            this.updateState(5, "");
        }

    }

    private void updateState(int state, String reason) {
        // Repeated states are not reported; two failures in a row give a single "error" callback.
        if (this.state != state) {
            this.state = state;
            if (this.listener != null) {
                this.listener.onStateChanged(state, reason);
            }
        }

    }

    /**
     * Clears closed so that later failures reconnect again. State 2 is reported after the socket
     * has been requested, and the state becomes 5 when there is no network.
     */
    void setup3(String url, SocketClient.CallNumListener listener) {
        this.url = url;
        this.closed = false;
        Logger.debug("QiXinTianCallNum  ", "setup() mUrl = " + this.url);
        this.listener = listener;
        if (this.networkMonitor.isConnected()) {
            this.openSocket();
            this.updateState(2, "");
        } else {
            this.updateState(5, "");
        }

    }

    String stateName(int state) {
        switch (state) {
            case 6:
                return "closing";
            case 5:
                return "wait-network";
            case 4:
                return "error";
            case 3:
                return "connected";
            case 2:
                return "connecting";
            case 1:
                return "idle";
            default:
                // Any other value is reported with its number; for example, 7 gives "unknow-7".
                return "unknow-" + state;
        }
    }

    void close() {
        // The flag is set before cancelAll, so the failure that cancelling raises returns early in
        // onFailure instead of reconnecting.
        this.closed = true;
        if (this.heartBeatTimer != null) {
            this.heartBeatTimer.cancel();
            this.heartBeatTimer = null;
        }
        if (this.client != null) {
            this.client.dispatcher().cancelAll();
            this.client = null;
        }

    }

    /**
     * A new instance is created for each openSocket call, and it reports into the enclosing
     * client's shared fields.
     */
    private class WebSocketListener extends okhttp3.WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            SocketClient.this.webSocket = webSocket;
            SocketClient.this.startHeartBeat();
            SocketClient.this.updateState(3, "");

            try {
                Logger.debug("QiXinTianCallNum  ", "QiXinTianCallNum   onOpen: " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            // The listener was set in setup3 before any socket opened, so every text frame reaches
            // onCmd.
            SocketClient.this.listener.onCmd(text);
            Logger.debug("[Callnum]  ", "QiXinTianCallNum   onMessage: " + text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are ignored.
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            SocketClient.this.updateState(6, code + " " + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // Back to idle, so network changes no longer trigger reopens until setup3 runs again.
            SocketClient.this.updateState(1, code + " " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            if (SocketClient.this.closed) {
                return;
            }
            if (response != null) {
                Log.d("QiXinTianCallNum  ", "connect failure: " + response.message());
                // response.body() is appended as an object, not read, so the reason shows the body
                // object and not its text.
                SocketClient.this.updateState(4, t.getMessage() + "\n" + response.body());
            } else {
                SocketClient.this.updateState(4, t.getMessage());
            }

            // Every failure before close triggers a reconnect attempt.
            SocketClient.this.retryConnect();
        }
    }

    interface CallNumListener {
        void onCmd(String msg);

        void onStateChanged(int state, String desc);
    }
}
