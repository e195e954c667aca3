package com.sankuai.ng.common.websocket;

/** Link state of {@link SocketIO}. */
enum SocketIOState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
