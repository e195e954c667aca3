/*
 * Pairs each heartbeat message kind with its wire type string and a description: PING for the
 * outgoing heartbeat packet, PONG for its reply.
 */
package com.sankuai.ng.common.websocket.heartbeat;

public enum HeartBeatMessageType {

    PING("SYSTEM_PING", "心跳包消息"),
    PONG("SYSTEM_PONG", "心跳包回包");

    private String msgType;
    private String desc;

    HeartBeatMessageType(String msgType, String desc) {
        this.msgType = msgType;
        this.desc = desc;
    }

    public String getMsgType() {
        return msgType;
    }

    /**
     * Prints both fields under the PingMessageType label.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PingMessageType{");
        sb.append("msgType='").append(msgType).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
