// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.socketio;

/** Receives each "message" or "error" event of a {@link SocketIOClient}. */
public interface OnMessageHandler {
    void handleMessage(SocketMessage message);
}
