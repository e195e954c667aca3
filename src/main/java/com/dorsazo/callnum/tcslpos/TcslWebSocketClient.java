/*
 * Keeps one OkHttp WebSocket to a configured URL and reports state changes and text frames to a
 * single ConnectionListener. setup2 connects at once when NetworkMonitor reports a connection, or
 * otherwise waits. The network listener registered in the constructor reconnects from the error or
 * wait-network states and drops the socket when the network goes down. A failure reconnects at
 * once or waits for the network, unless close has set mClosed, in which case the state returns to
 * idle. States are plain ints, and setState notifies only on an actual change.
 */
package com.dorsazo.callnum.tcslpos;

import android.util.Log;

import okio.ByteString;
import app.util.Logger;
import app.util.NetworkMonitor;

import com.dorsazo.callnum.core.CallNumManager;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class TcslWebSocketClient {
    /**
     * onStateChanged receives one of the state codes below with a description; onCmd receives each
     * text frame unchanged.
     */
    interface ConnectionListener {
        void onStateChanged(int state, String description);

        void onCmd(String s);
    }

    /**
     * State codes; stateName turns them into log names.
     */
    private static final int state_idle = 1;
    private static final int state_connecting = 2;
    private static final int state_connected = 3;
    private static final int state_error = 4;
    private static final int state_wait_network = 5;
    private static final int state_closing = 6;

    private final String mLogTag = "TCSL_WebSocket";

    private int mState = state_idle;
    private String mUrl;
    private ConnectionListener mListener;
    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    /**
     * Read in onFailure on the WebSocket callback thread, so it is volatile; close sets it and
     * setup2 resets it.
     */
    private volatile boolean mClosed;
    private NetworkMonitor mNetworkMonitor = NetworkMonitor.getInstance();
    private final WebSocketListenerImpl mWebSocketListener = new WebSocketListenerImpl();

    /**
     * Resets mClosed so a closed client can be set up again. Without a network it only records
     * wait-network and leaves connecting to the network listener.
     */
    void setup2(String url, ConnectionListener listener) {
        mUrl = url;
        mClosed = false;
        Logger.debug(mLogTag, "setup() mUrl = " + mUrl);
        mListener = listener;
        if (mNetworkMonitor.isConnected()) {
            connect();
            setState(state_connecting, "");
        } else {
            setState(state_wait_network, "");
        }
    }

    /**
     * mClosed is set first so a failure during shutdown ends in idle instead of reconnecting. A
     * normal close with code 1000 is sent, then the socket is cancelled and the client reference
     * dropped.
     */
    void close() {
        mClosed = true;
        if (mWebSocket != null) {
            mWebSocket.close(1000, "goodbye");
        }
        if (mClient == null) {
            return;
        }
        if (mWebSocket != null) {
            mWebSocket.cancel();
        }
        mClient = null;
    }

    /**
     * Closes any previous socket before opening a new one. It reuses mClient if present or takes
     * the shared client from CallNumManager otherwise, and every socket reports to the same
     * listener instance.
     */
    private void connect() {
        if (mWebSocket != null) {
            mWebSocket.close(1000, "goodbye");
            mWebSocket = null;
        }
        if (mClient == null) {
            Request req = new Request.Builder().url(mUrl).build();
            mClient = CallNumManager.getInstance().getHttpClient();
            mWebSocket = mClient.newWebSocket(req, mWebSocketListener);
        } else {
            Request req = new Request.Builder().url(mUrl).build();
            mWebSocket = mClient.newWebSocket(req, mWebSocketListener);
        }
    }

    private NetworkMonitor.NetworkListener mNetworkListener = new NetworkMonitor.NetworkListener() {
        // When the network returns, only the error and wait-network states reconnect, and the
        // state is left unchanged until onOpen reports connected.
        @Override
        public void onNetworkChanged(boolean connected, String type, String info) {
            if (mState == state_idle) {
                // 并不需要启动, 忽略变化
                return;
            }

            if (connected) {
                if (mState == state_error || mState == state_wait_network) {
                    connect();
                }
            } else {
                // 网络断开时关闭当前连接
                if (mClient != null) {
                    if (mWebSocket != null) {
                        mWebSocket.cancel();
                    }
                    mClient = null;
                }
                // Wait-network makes the next connected event call connect.
                setState(state_wait_network, "");
            }
        }
    };

    private class WebSocketListenerImpl extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            mListener.onCmd(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            mWebSocket = webSocket;
            onIdle();
            setState(state_connected, "");
            try {
                Logger.debug(mLogTag, "TCSL_WebSocket onOpen: " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            if (response != null) {
                Log.d(mLogTag, "connect failure: " + response.message());
                if (response.body() == null) {
                    throw new AssertionError();
                }
                setState(state_error, t.getMessage() + "\n" + response.body().toString());
            } else {
                setState(state_error, t.getMessage());
            }
            if (mClosed) {
                setState(state_idle, "");
                return;
            }
            reconnectOrWait();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            setState(state_closing, code + " " + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            setState(state_idle, code + " " + reason);
        }
    }

    private void onIdle() {

    }

    /**
     * Called from onFailure when not closed. It drops the old socket and client so connect takes
     * the client again from CallNumManager.
     */
    private void reconnectOrWait() {
        if (mClient != null) {
            // 先关闭当前连接
            if (mWebSocket != null) {
                mWebSocket.cancel();
            }
            mClient = null;
        }
        if (mNetworkMonitor.isConnected()) {
            // 直接重新连接
            connect();
        } else {
            // 等待系统网络恢复
            setState(state_wait_network, "");
        }
    }

    /**
     * Repeated states are dropped: two failures in a row notify error only once, because connect
     * does not change the state in between.
     */
    private void setState(int newState, String message) {
        if (mState == newState) {
            return;
        }
        mState = newState;
        if (mListener != null) {
            mListener.onStateChanged(newState, message);
        }
    }

    /**
     * For example 5 gives "wait-network" and 9 gives "unknow-9".
     */
    public static String stateName(int state) {
        switch (state) {
            case state_idle:
                return "idle";
            case state_connecting:
                return "connecting";
            case state_connected:
                return "connected";
            case state_error:
                return "error";
            case state_wait_network:
                return "wait-network";
            case state_closing:
                return "closing";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * The listener is registered at construction, before setup2, so it sees network changes while
     * idle and ignores them.
     */
    public TcslWebSocketClient() {
        if (mNetworkMonitor == null) {
            mNetworkMonitor = NetworkMonitor.getInstance();
        }
        mNetworkMonitor.addListener(mNetworkListener);
    }

    /**
     * True only from onOpen until the next state change.
     */
    public boolean isConnected() {
        return mState == state_connected;
    }
}
