/*
 * Produces IWebSocket instances without the caller naming an implementation.
 */
package com.sankuai.ng.common.websocket;

public interface IWebSocketFactory {
    IWebSocket createWebSocket();
}
