/*
 * Keeps one OkHttp WebSocket connection to a URL and reports its text frames and state changes to
 * one WSListener. setup() stores the URL and listener and either opens the socket or waits for the
 * network. The EchoWebSocketListener callbacks move the state, send a one-time update message and
 * a delayed heartbeat on open, and schedule reconnects on failure or close. NetworkMonitor events
 * and background ReconnectTasks both enter reConnect(), and every state change passes through
 * setState(). teardown() cancels the socket, the timer and the client's executor.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.screen.ScreenClient2;
import app.util.NetworkMonitor;

import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import okio.ByteString;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

class Socket {
    private String mUrl;
    private WebSocket mSocket;
    /**
     * Holds one of the STATE_ constants and is changed only through setState, which the network
     * listener reads to decide whether to reconnect.
     */
    private int mState = STATE_IDLE;

    private WSListener wsListener;
    private NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    private OkHttpClient mOkHttpClient;

    private static final int STATE_IDLE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_ERROR = 4;
    private static final int STATE_WAIT_NETWORK = 5;
    private static final int STATE_CLOSING = 6;


    /**
     * Every connect, read and write is limited to 5 seconds, so a stalled server ends in onFailure
     * and then a scheduled reconnect.
     */
    public Socket() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.SECONDS).build();

        if (mNetwork == null) {
            mNetwork = NetworkMonitor.getInstance();
        }
        mNetwork.addListener(mNetworkListener);
    }

    /**
     * One listener instance serves every socket this object creates, so callbacks from a replaced
     * socket still reach the same state.
     */
    private final EchoWebSocketListener socketListener = new EchoWebSocketListener();

    private class EchoWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            keepAlive();
            // The flag is per instance, so the update message goes out only on the first
            // successful open, not after reconnects.
            if (PROCESS_FIRST_START_BOOL && mSocket != null) {
                mSocket.send(getSendMsg("https://updates.example/yt/update.xml", TYPE_SOFT_UPDATE));
                PROCESS_FIRST_START_BOOL = false;
            }
            // Raising the counter to 30 makes later retries start at a 10 s delay (30 / 12 = 2,
            // times 5000 ms) instead of 5 s.
            currentPostNumber = 30;
            setState(STATE_CONNECTED, "");
        }

        @Override
        public void onMessage(WebSocket webSocket, String s) {
            super.onMessage(webSocket, s);
            // Text frames go straight to the listener, so setup() must have set it before any
            // frame can arrive.
            wsListener.onCmd(s);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString binaryMessage) {
            // Binary frames are received but dropped.
            super.onMessage(webSocket, binaryMessage);

        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response r) {
            super.onFailure(webSocket, t, r);
            if (r != null) {
                Log.d("ShopCallNum  ", "connect failure: " + r.message());
                // A failure that carries a response must have a non-null r.body(), otherwise an
                // AssertionError is thrown.
                if (r.body() == null) throw new AssertionError();
                setState(STATE_ERROR, t.getMessage() + "\n" + r.body().toString());
            } else {
                setState(STATE_ERROR, t.getMessage());
            }
            // Every failure, with or without a response, schedules another attempt through the
            // growing delay.
            postReconnected();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            setState(STATE_CLOSING, "" + code + " " + reason);
            // A close without a status code (1005) does not schedule a reconnect; any other code
            // does.
            if (code != CLOSE_NO_STATUS_CODE) postReconnected();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            setState(STATE_IDLE, "" + code + " " + reason);
        }
    }

    /**
     * When a socket exists it is closed and cancelled, then the recursive call finds mSocket null
     * and opens a fresh one.
     */
    private void connect() {
        if (mSocket != null) {
            mSocket.close(0, "bye");
            mSocket.cancel();
            mSocket = null;
            connect();
        } else {
            Request request = new Request.Builder().url(mUrl).build();
            mSocket = mOkHttpClient.newWebSocket(request, socketListener);
        }
    }

    /**
     * Builds a JSON text with "content", "type" and a fixed "name". If put fails, the stack trace
     * is printed and the fields added so far are still returned.
     */
    private String getSendMsg(String clickCnt, String cmd) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("content", clickCnt);
            obj.put("type", cmd);
            obj.put("name", "空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    Timer timer = new Timer();
    /**
     * Sends one heartbeat labelled with the screen's name and id. The "menu" check runs first, so
     * a name containing both words gets the menu label.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (mSocket != null && ScreenClient2.getInstance().getScreenInfo() != null) {
                String name = ScreenClient2.getInstance().getScreenInfo().getName();
                if (name.contains("menu")) {
                    name = "菜单屏";
                } else if (name.contains("call")) {
                    name = "叫号屏";
                }
                mSocket.send(getSendMsg(name + "(screenID:" + ScreenClient2.getInstance().getScreenInfo().getId() + ")" + "\t 运行状态正常", TYPE_KEEP_ALIVE));
            }
        }
    };

    /**
     * Schedules a single heartbeat 5 s after open; the shared Timer runs it on its own thread.
     */
    private void keepAlive() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerTask.run();
            }
        }, 5000);
    }

    /**
     * The delay rises 5 s for every 12 attempts: a count of 12 gives 5000 ms and 24 gives 10000
     * ms. After an open sets 30, the next delays are 10 s until 36, then 15 s.
     */
    private void postReconnected() {
        int tmp = currentPostNumber / 12;
        App.getBgTask().postTaskDelayed(new ReconnectTask(), tmp * 5000L);
        currentPostNumber++;
    }


    private volatile int currentPostNumber = 12;

    class ReconnectTask extends CancelableTask {
        @Override
        public void run() {
            reConnect();
        }
    }

    /**
     * A new socket is created only when one already exists. Without network the state moves to
     * WAIT_NETWORK, and the network listener retries later.
     */
    private void reConnect() {
        if (mNetwork.isConnected()) {
            if (mSocket != null) {
                Request request = new Request.Builder().url(mUrl).build();
                mSocket = mOkHttpClient.newWebSocket(request, socketListener);
                setState(STATE_CONNECTING, "");
            }
        } else {
            setState(STATE_WAIT_NETWORK, "");
        }
    }

    private final NetworkMonitor.NetworkListener mNetworkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, String typeName, String extraInfo) {
            // IDLE ignores network events, so a closed socket is not reopened by connectivity
            // changes.
            if (mState == STATE_IDLE) return;
            if (isConnected) {
                if (mState == STATE_ERROR || mState == STATE_WAIT_NETWORK) {
                    reConnect();
                }
            } else {
                setState(STATE_WAIT_NETWORK, "");
            }
        }
    };

    /**
     * Repeating the current state is dropped, so the listener hears only real changes and the
     * message of a repeat is lost.
     */
    private void setState(int state, String message) {
        if (mState == state) return;
        mState = state;
        if (wsListener != null) {
            wsListener.onStateChanged(state, message);
        }
    }

    /**
     * Messages are silently dropped while no socket exists.
     */
    public void sendMsg(String clickCnt) {
        if (mSocket != null) {
            mSocket.send(getSendMsg(clickCnt, TYPE_SEND_MESSAGE));
        }
    }

    private final String TYPE_SEND_MESSAGE = "1";//客户端发送的消息
    private final String TYPE_KEEP_ALIVE = "2";//客户端心跳
    private final String TYPE_SOFT_UPDATE = "3";//客户端告诉服务器软件更新的url
    /**
     * 1005 is the WebSocket close code meaning no status was given.
     */
    private final int CLOSE_NO_STATUS_CODE = 1005;//关闭时没有状态码

    private boolean PROCESS_FIRST_START_BOOL = true;


    interface WSListener {
        void onCmd(String cmd);

        void onStateChanged(int status, String message);
    }

    /**
     * The URL must be set here before connect() or reConnect() build a request, and CONNECTING is
     * reported after the socket is requested.
     */
    void setup(String url, WSListener listener) {
        mUrl = url;
        wsListener = listener;
        mNetwork.addListener(mNetworkListener);
        if (mNetwork.isConnected()) {
            connect();
            setState(STATE_CONNECTING, "");
        } else {
            setState(STATE_WAIT_NETWORK, "");
        }
    }

    /**
     * Unknown values are returned as "unknow-" plus the number.
     */
    String stateToString(int state) {
        switch (state) {
            case STATE_CONNECTED:
                return "connected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_IDLE:
                return "idle";
            case STATE_ERROR:
                return "error";
            case STATE_CLOSING:
                return "closing";
            case STATE_WAIT_NETWORK:
                return "wait-network";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * The socket is cancelled without a close handshake, and a cancelled Timer cannot schedule
     * again, so the instance cannot be reused after this.
     */
    void teardown() {
        if (mSocket != null) {
            mSocket.cancel();
            mSocket = null;
        }
        timer.cancel();
        if (mOkHttpClient == null) return;
        mOkHttpClient.dispatcher().executorService().shutdown();
    }

}
