/*
 * Wraps a socket.io client in a connection manager that connects, keeps a heartbeat, reconnects on
 * loss, and passes incoming messages to handlers keyed by message type. Public connect, reconnect,
 * disconnect and checkAndConnect calls are queued on one serial executor. The client's callbacks
 * and heartbeat timeouts queue their reconnects on that same executor, and the callback methods
 * lock the instance. Each connect rebuilds the client from the config through init, replaces the
 * heartbeat helper and registers it as the handler for pong messages. Incoming messages are
 * converted, filtered by the socket URL's poiId, deduplicated by msgId, given to type-specific
 * then "ALL" handlers, and acked once handled.
 */
package com.sankuai.ng.common.websocket;

import io.socket.client.IO;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.common.websocket.heartbeat.HeartBeatHelper;
import com.sankuai.ng.common.websocket.heartbeat.HeartBeatListener;
import com.sankuai.ng.common.websocket.heartbeat.HeartBeatMessageType;
import com.sankuai.ng.common.websocket.heartbeat.IHeartBeatProvider;
import com.sankuai.ng.common.websocket.monitor.SocketMonitorHelper;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.socketio.OnConnectionListener;
import com.sankuai.ng.socketio.OnMessageHandler;
import com.sankuai.ng.socketio.SocketIOClient;
import com.sankuai.ng.socketio.SocketMessage;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.HttpUrl;

public class SocketIO implements IWebSocket, HeartBeatListener {

    /**
     * Key under which handlers registered with a null or empty type are stored; those handlers
     * receive every dispatched message after the type-specific ones.
     */
    private static final String DEFAULT_MESSAGE_TYPE = "ALL";
    private static final String TAG = "SocketIO";
    private IMessageConverter<Object, Message> mMessageConverter;
    private HeartBeatHelper mHeartBeatHelper;
    private IWebSocketConfig mWebSocketConfig;
    protected SocketIOClient mSocketIOClient;
    protected final Map<String, List<IMessageHandler>> mMessageHandlerMap = new ConcurrentHashMap<>();
    // socket连接状态回调
    protected final List<ISocketStatusListener> mSocketStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Counts reconnect attempts reported by the client; on reaching 3 it is reset to 0 and the
     * client is destroyed and rebuilt.
     */
    protected int reconnectTime = 0;
    /**
     * Set by init and cleared by disconnect0; while null, onDisconnect and onReConnectFailed
     * schedule no reconnect, and its poiId query parameter filters incoming messages.
     */
    private String mSocketUrl;
    private SocketIOState mSocketIOState;
    private OnConnectionListener mOnConnectionListener;
    private OnMessageHandler mOnMessageHandler;

    private IHeartBeatProvider heartBeatProvider; // 心跳provider

    /**
     * Received messages that no handler has taken yet, keyed by msgId; it guards against
     * duplicates during dispatch and is replayed by addMessageHandler.
     */
    private Map<String, Message> mMessageCache = new ConcurrentHashMap<>();
    /**
     * One serial thread, so queued connect, disconnect and reconnect tasks run one after another
     * and never overlap.
     */
    private ScheduledExecutorService socketThread = Schedulers.serialNewThread("SocketIO");
    // 心跳超时的时间,连接成功时置为0
    private long monitorTime = 0;

    /**
     * Rejects a null config or an empty URL; the client itself is not built until connect0 calls
     * init, so only the converter and the two callback adapters are set up here.
     */
    public SocketIO(IWebSocketConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        if (config.getUrl() == null || config.getUrl().length() == 0) {
            throw new IllegalArgumentException("Illegal url");
        }
        this.mWebSocketConfig = config;
        this.mMessageConverter = new SocketIOMessageConverter();
        // Forwards client connection events to this instance's synchronized methods; a connect
        // timeout goes to onReConnectError, which only marks the state DISCONNECTED and logs.
        this.mOnConnectionListener = new OnConnectionListener() {
            @Override
            public void onConnectError(Exception e) {
                SocketIO.this.onConnectError(e);
            }

            @Override
            public void onConnectTimeout() {
                SocketIO.this.onReConnectError(new SocketTimeoutException("connect timeout"));
            }

            @Override
            public void onConnected() {
                SocketIO.this.onConnect();
            }

            @Override
            public void onDisconnected() {
                SocketIO.this.onDisconnect();
            }

            @Override
            public void onReConnectAttempt() {
                SocketIO.this.onReConnectAttempt();
            }

            @Override
            public void onReConnectError(Exception e) {
                SocketIO.this.onReConnectError(e);
            }

            @Override
            public void onReConnectFailed() {
                SocketIO.this.onReConnectFailed();
            }

            @Override
            public void onReconnect() {
                SocketIO.this.onReconnect();
            }
        };
        this.mOnMessageHandler = new OnMessageHandler() {
            @Override
            public void handleMessage(SocketMessage m) {
                // Messages carrying an exception are logged and dropped without an ack.
                if (m.exception() != null) {
                    LogHelper.e(TAG, "receive exception :" + StringUtils.getStackTraceString(m.exception()));
                    return;
                }
                Message message = mMessageConverter.convert(m.data());
                if (message == null) {
                    return;
                }

                // The header value LS_PUSH_START_TIME is parsed as a long; a missing header, a
                // missing key or a non-numeric value throws, which is caught so delivery still
                // goes on.
                try {
                    SocketMonitorHelper.getInstance().reportReceiveMsg(
                            message.msgId, message.msgType, message.originMsgId,
                            Long.parseLong(message.header.get("LS_PUSH_START_TIME").toString())
                    );
                } catch (Exception e) {
                    LogHelper.w(TAG, "report error", e);
                }
                LogHelper.i(TAG, "socket receive message : " + message.toString());

                // If the socket URL has a non-empty poiId parameter, messages with another poiId
                // are dropped without ack, e.g. URL "...?poiId=12" drops a message whose poiId is
                // 34.
                if (mSocketUrl != null) {
                    HttpUrl url = HttpUrl.parse(mSocketUrl);
                    if (url != null) {
                        String poiId = url.queryParameter("poiId");
                        if (!StringUtils.isEmpty(poiId)) {
                            if (!poiId.equals(String.valueOf(message.poiId))) {
                                return;
                            }
                        }
                    }
                }

                // Locking the instance serializes dispatch with the synchronized connection
                // methods, and the containsKey/put pair makes a msgId already in the cache be
                // skipped.
                synchronized (SocketIO.this) {
                    if (mMessageCache.containsKey(message.msgId)) {
                        return;
                    }
                    mMessageCache.put(message.msgId, message);

                    // Keeps the ack callback on the message so a handler, or a later replay in
                    // addMessageHandler, can ack it.
                    message.setAck(m.getAck());
                    boolean handled = false;
                    List<IMessageHandler> handlers = mMessageHandlerMap.get(message.msgType);
                    if (handlers != null) {
                        for (IMessageHandler handler : handlers) {
                            handler.handleMessage(message);
                            handled = true;
                        }
                    }
                    List<IMessageHandler> registerHandles = mMessageHandlerMap.get(DEFAULT_MESSAGE_TYPE);
                    if (registerHandles != null) {
                        for (IMessageHandler handler : registerHandles) {
                            handler.handleMessage(message);
                            handled = true;
                        }
                    }
                    // Only handled messages leave the cache; an unhandled one stays, unacked,
                    // until a handler for its type is added. The auto ack is sent after every
                    // handler has run, with the monitor report first.
                    if (handled) {
                        if (message.isAutoAck()) { //最后ack
                            try {
                                SocketMonitorHelper.getInstance().reportAckMsg(
                                        message.msgId, message.msgType, message.originMsgId
                                );
                            } catch (Exception e) {
                                LogHelper.w(TAG, "report ack error", e);
                            }
                            m.ack(new AckMessage(message.msgId, null).toJSONObject());
                        }
                        mMessageCache.remove(message.msgId);
                    }
                }
            }
        };
    }

    /**
     * Called only from the heartbeat callbacks, so listeners follow heartbeat success and timeout
     * rather than raw connect or disconnect events.
     */
    private void notifySocketStatusChange(boolean isConnected) {
        for (ISocketStatusListener mSocketStatusListener : mSocketStatusListeners) {
            if (isConnected) {
                mSocketStatusListener.onSocketConnected();
            } else {
                mSocketStatusListener.onSocketDisConnected();
            }
        }
    }

    /**
     * Stops the old heartbeat before init replaces the client, so the old helper stops pinging a
     * client that is being thrown away.
     */
    private void connect0() {
        synchronized (this) {
            if (mHeartBeatHelper != null) {
                mHeartBeatHelper.stopHeartBeat();
            }
            init(mWebSocketConfig);
            if (mSocketIOState == SocketIOState.CONNECTING) {
                LogHelper.i(TAG, "connect::mSocketIOState is CONNECTING");
                return;
            }
            if (mSocketIOClient == null) {
                LogHelper.i(TAG, "connect::socket io message : mSocketIOClient is null");
                return;
            }
            // The previous helper is removed from the PONG type before the new one is added, so
            // pong replies reach only the current helper.
            removeMessageHandler(HeartBeatMessageType.PONG.getMsgType(), mHeartBeatHelper);
            mHeartBeatHelper = new HeartBeatHelper(this, heartBeatProvider);
            mHeartBeatHelper.startHeartBeat();
            addMessageHandler(HeartBeatMessageType.PONG.getMsgType(), mHeartBeatHelper);
            // An already connected client is marked CONNECTED at once; otherwise the state is
            // CONNECTING until onConnect sets CONNECTED.
            if (mSocketIOClient.isConnected()) {
                mSocketIOState = SocketIOState.CONNECTED;
            } else {
                mSocketIOState = SocketIOState.CONNECTING;
                mSocketIOClient.connect();
            }
        }
    }

    private void reconnect0() {
        connect0();
    }

    /**
     * Clearing mSocketUrl keeps onDisconnect and onReConnectFailed from scheduling a reconnect
     * after this deliberate disconnect, and makes getSocketUrl return null.
     */
    public void disconnect0() {
        synchronized (SocketIO.this) {
            if (mHeartBeatHelper != null) {
                mHeartBeatHelper.stopHeartBeat();
            }
            if (mSocketIOClient != null) {
                mSocketIOClient.disconnect();
                mSocketUrl = null;
            }
        }
    }

    @Override
    public void addMessageHandler(String messageType, IMessageHandler handler) {
        if (handler == null) {
            return;
        }
        if (messageType == null || messageType.length() == 0) {
            messageType = DEFAULT_MESSAGE_TYPE;
        }
        // Locking the map keeps two callers adding a new type at once from each creating a list
        // and losing one.
        synchronized (mMessageHandlerMap) {
            List<IMessageHandler> handles = mMessageHandlerMap.get(messageType);
            if (handles == null) {
                handles = new CopyOnWriteArrayList<>();
                mMessageHandlerMap.put(messageType, handles);
            }
            if (!handles.contains(handler)) {
                handles.add(handler);
            }
        }
        // Iterates over a snapshot so entries can be removed from the cache during the loop.
        List<Message> messages = new ArrayList<>(mMessageCache.values());
        for (Message message : messages) {
            if (message != null && messageType.equals(message.msgType)) {
                handler.handleMessage(message);
                if (message.isAutoAck()) { //最后ack
                    message.ack(new AckMessage(message.msgId, null).toJSONObject());
                }
                mMessageCache.remove(message.msgId);
            }
        }
    }

    @Override
    public void addSocketStatusListener(ISocketStatusListener socketStatusListener) {
        mSocketStatusListeners.add(socketStatusListener);
    }

    @Override
    public void checkAndConnect() {
        socketThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    connect();
                }
            }
        });
    }

    @Override
    public void connect() {
        socketThread.execute(new Runnable() {
            @Override
            public void run() {
                connect0();
            }
        });
    }

    @Override
    public synchronized void disconnect() {
        socketThread.execute(new Runnable() {
            @Override
            public void run() {
                disconnect0();
            }
        });
    }

    public String getSessionId() {
        return this.mSocketIOClient != null ? this.mSocketIOClient.getSessionId() : "";
    }

    @Override
    public HttpUrl getSocketUrl() {
        // Null when no URL is set, e.g. after disconnect0; HttpUrl.parse also returns null for a
        // malformed URL.
        if (mSocketUrl == null || mSocketUrl.length() == 0) {
            return null;
        }
        return HttpUrl.parse(mSocketUrl);
    }

    @Override
    public IWebSocketConfig getWebSocketConfig() {
        return mWebSocketConfig;
    }

    /**
     * Detaches this instance's listeners from the old client before disconnecting it, so that
     * disconnect does not reach onDisconnect. The heartbeat provider is read again on every call.
     */
    protected synchronized void init(IWebSocketConfig config) {
        HttpUrl.parse(config.getUrl());
        String url = config.getUrl();
        heartBeatProvider = config.getHeartBeatProvider();
        LogHelper.i(TAG, "init old url = " + mSocketUrl + " new url = " + url);
        if (mSocketIOClient != null) {
            mSocketIOClient.removeConnectionListener(mOnConnectionListener);
            mSocketIOClient.removeMessageHandler(mOnMessageHandler);
            mSocketIOClient.disconnect();
        }
        mSocketUrl = url;
        SocketIOClient.Builder builder = new SocketIOClient.Builder(url);
        if (config.getHeaders() != null) {
            for (Map.Entry<String, String> entry : config.getHeaders().entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket", "polling"};// 锁死传输方式
        // The client's own reconnection waits 500 ms at first and at most 5000 ms;
        // onReConnectAttempt ends it on the third attempt by rebuilding the client.
        options.reconnectionDelay = 500;
        options.reconnectionDelayMax = 5000;
        options.reconnection = true;
        // IO.Options has no reconnectionLogging setting.
        builder.addOptions(options);
        builder.addConnectionListener(mOnConnectionListener)
                .addMessageHandler(mOnMessageHandler);
        // A fresh client starts DISCONNECTED; connect0 then sets CONNECTING or CONNECTED.
        mSocketIOState = SocketIOState.DISCONNECTED;
        mSocketIOClient = builder.build();
    }

    @Override
    public synchronized boolean isConnected() {
        // Requires both the client's own flag and the CONNECTED state, so a client that is up
        // before onConnect has run still counts as not connected.
        return (mSocketIOClient != null ? mSocketIOClient.isConnected() : false) &&  mSocketIOState == SocketIOState.CONNECTED;
    }

    /**
     * Walks the whole cause chain; a SocketTimeoutException or ConnectException anywhere in it
     * makes the error log a short text instead of a full stack trace.
     */
    protected boolean isSocketTimeoutException(Exception e) {
        if (e == null) {
            return false;
        }
        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
            return true;
        }
        Throwable throwable = e.getCause();
        while (throwable != null) {
            if (throwable instanceof SocketTimeoutException || throwable instanceof ConnectException) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    protected synchronized void onConnect() {
        mSocketIOState = SocketIOState.CONNECTED;
        LogHelper.i(TAG, "socket connected, url = " + mSocketUrl);

        // Reports how long the socket was down since the first heartbeat timeout, e.g. timeout at
        // 10000 ms and connect at 13500 ms gives 3500; 0 if no timeout came first. The reset then
        // starts the next outage fresh.
        SocketMonitorHelper.getInstance().reportSocketConnected(monitorTime==0?0:System.currentTimeMillis()-monitorTime, getSessionId());
        monitorTime = 0;
    }

    protected synchronized void onConnectError(Exception e) {
        mSocketIOState = SocketIOState.DISCONNECTED;
        String err = isSocketTimeoutException(e) ? "connect onConnectError" : StringUtils.getStackTraceString(e);
        LogHelper.i(TAG, "socket onConnectError error, url : ", mSocketUrl, " error : ", err);
    }

    protected synchronized void onDisconnect() {
        mSocketIOState = SocketIOState.DISCONNECTED;
        LogHelper.i(TAG, "socket disconnected, url = " + mSocketUrl);
        // Waits 500 ms on the socket thread before rebuilding, which also delays every task queued
        // behind it.
        if (mSocketUrl != null) { //重连
            socketThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    reconnect0();
                }
            });
        }
    }

    @Override
    public void onHeartBeatSuccess() {
        SocketMonitorHelper.getInstance().reportSocketHeartBeat(getSessionId());
        LogHelper.i(TAG, "onHeartBeatSuccess");
        notifySocketStatusChange(true);
    }

    @Override
    public void onHeartBeatTimeout() {
        // Keeps the earliest timeout time across repeated timeouts until onConnect clears it.
        if (monitorTime == 0) {
            monitorTime = System.currentTimeMillis();
        }
        notifySocketStatusChange(false);
        SocketMonitorHelper.getInstance().reportSocketHeartBeatTimeout(getSessionId());
        LogHelper.w(TAG, "onHeartBeatTimeout");
        // Destroys the current client and rebuilds it on the socket thread, after the earlier
        // queued tasks have run.
        socketThread.execute(new Runnable() {
            @Override
            public void run() {
                mSocketIOState = SocketIOState.DISCONNECTED;
                mSocketIOClient.destroy();
                reconnect0();
            }
        });
    }

    protected synchronized void onReConnectAttempt() {
        LogHelper.i(TAG, "socket onReConnectAttempt ", reconnectTime, mSocketUrl);
        // E.g. attempts 1 and 2 only count; on attempt 3 the counter is reset to 0, the client is
        // destroyed, and if a URL is set it is rebuilt after 500 ms.
        if (++reconnectTime >= 3) { // 重连次数 >= 3
            reconnectTime = 0;
            mSocketIOState = SocketIOState.DISCONNECTED;
            mSocketIOClient.destroy();
            if (mSocketUrl != null) {
                socketThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        reconnect0();
                    }
                });
            }
        }
    }

    protected synchronized void onReConnectError(Exception e) {
        mSocketIOState = SocketIOState.DISCONNECTED;
        String err = isSocketTimeoutException(e) ? "connect onReConnectError" : StringUtils.getStackTraceString(e);
        LogHelper.i(TAG, "socket reConnect error, url : ", mSocketUrl, " error : ", err);
    }

    protected synchronized void onReConnectFailed() {
        LogHelper.i(TAG, "socket reConnect failed, url : ", mSocketUrl);
        // After the client gives up reconnecting, the socket is rebuilt after 500 ms unless
        // disconnect0 cleared the URL.
        if (mSocketUrl != null) { //重连
            mSocketIOState = SocketIOState.DISCONNECTED;
            socketThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    reconnect0();
                }
            });
        }
    }

    protected synchronized void onReconnect() {
        mSocketIOState = SocketIOState.CONNECTED;
        LogHelper.i(TAG, "socket reconnect, url : ", mSocketUrl);
    }

    @Override
    public void onSendHeartBeatMessage(Object msg) {
        // The heartbeat helper is created only in connect0 after init, so a client has been built
        // when it sends.
        mSocketIOClient.sendMessage(msg);
    }

    @Override
    public void reconnect() {
        socketThread.execute(new Runnable() {
            @Override
            public void run() {
                reconnect0();
            }
        });
    }

    @Override
    public void removeMessageHandler(String messageType, IMessageHandler handler) {
        if (handler == null) {
            return;
        }
        if (messageType == null || messageType.length() == 0) {
            messageType = DEFAULT_MESSAGE_TYPE;
        }
        List<IMessageHandler> handles = mMessageHandlerMap.get(messageType);
        if (handles != null) {
            handles.remove(handler);
        }
    }

    @Override
    public void removeSocketStatusListener(ISocketStatusListener socketStatusListener) {
        mSocketStatusListeners.remove(socketStatusListener);
    }

    @Override
    public synchronized void send(Object data) {
        if (mSocketIOClient != null) {
            mSocketIOClient.sendMessage(data);
        }
    }
}
