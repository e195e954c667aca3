/*
 * URL paths that SocketMonitorHelper sets on its reports, one per event kind; heartbeat success
 * and timeout both use SOCKET_HEARTBEAT.
 */
package com.sankuai.ng.common.websocket.monitor;

public final class SocketMonitorConstant {

    public static final String SOCKET_CONNECTED =  "api/monitor/socket/connected";
    public static final String SOCKET_HEARTBEAT =  "api/monitor/socket/heartbeat";
    public static final String RECEIVE_MSG =  "api/client/receive_msg";
    public static final String ACK_MSG =  "api/client/ack_msg";

    // 禁止实例化
    private SocketMonitorConstant(){}
}
