package com.sankuai.ng.socketio;

/** Connection events of a {@link SocketIOClient}. */
public interface OnConnectionListener {
    void onConnected();

    void onDisconnected();

    void onConnectTimeout();

    void onConnectError(Exception e);

    void onReconnect();

    void onReConnectAttempt();

    void onReConnectError(Exception e);

    void onReConnectFailed();
}
