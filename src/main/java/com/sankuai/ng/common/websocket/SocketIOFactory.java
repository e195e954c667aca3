/*
 * Builds one SocketIO from the config at construction, and createWebSocket returns that same
 * instance on every call.
 */
package com.sankuai.ng.common.websocket;

public class SocketIOFactory implements IWebSocketFactory {

    private SocketIO mSocketIO;

    public SocketIOFactory(IWebSocketConfig config) {
        mSocketIO = new SocketIO(config);
    }

    @Override
    public IWebSocket createWebSocket() {
        return mSocketIO;
    }
}
