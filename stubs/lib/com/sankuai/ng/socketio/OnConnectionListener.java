// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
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
