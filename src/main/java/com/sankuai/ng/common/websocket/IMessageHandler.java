/*
 * Callback that receives a Message delivered to a registered handler.
 */
package com.sankuai.ng.common.websocket;

public interface IMessageHandler {
    void handleMessage(Message message);
}
