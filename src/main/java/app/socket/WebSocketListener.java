package app.socket;

import okio.ByteString;

import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * Base listener for web socket events; every callback does nothing by default.
 */
public abstract class WebSocketListener {
    public void onOpen(WebSocket webSocket, Response response) {
    }

    public void onMessage(WebSocket webSocket, String text) {
    }

    /**
     * Binary payloads arrive through this ByteString overload and text payloads through the
     * String one. Subclasses override only the callbacks they need.
     */
    public void onMessage(WebSocket webSocket, ByteString bytes) {
    }

    public void onClosed(WebSocket webSocket, int code, String reason) {
    }

    public void onClosing(WebSocket webSocket, int code, String reason) {
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    }
}
