/*
 * Callback pair notified when the socket connects or disconnects.
 */
package com.sankuai.ng.common.websocket;

public interface ISocketStatusListener {
    void onSocketConnected();

    void onSocketDisConnected();
}
