package com.sankuai.ng.socketio;

/** Receives each "message" or "error" event of a {@link SocketIOClient}. */
public interface OnMessageHandler {
    void handleMessage(SocketMessage message);
}
