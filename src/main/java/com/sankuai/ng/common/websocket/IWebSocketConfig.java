/*
 * Supplies what a socket connection reads before connecting: request headers, the URL, a heartbeat
 * provider and whether forced reconnection is wanted.
 */
package com.sankuai.ng.common.websocket;

import com.sankuai.ng.common.websocket.heartbeat.IHeartBeatProvider;

import java.util.Map;

public interface IWebSocketConfig {


    /**
     * 设置Headers
     */
    Map<String, String> getHeaders();

    /**
     * 拼装webSocket请求的url公共参数
     */
    String getUrl();

    /**
     * 设置心跳检测者
     */
    IHeartBeatProvider getHeartBeatProvider();

    /**
     * 如果定制设备需要开启强制重连,返回true
     */
    boolean isForceReconnect();

}
