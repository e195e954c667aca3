/*
 * Callbacks HeartBeatHelper fires on reply, timeout and each outgoing ping.
 */
package com.sankuai.ng.common.websocket.heartbeat;

public interface HeartBeatListener {

    void onHeartBeatSuccess();

    void onHeartBeatTimeout();

    void onSendHeartBeatMessage(Object sendMessage);
}
