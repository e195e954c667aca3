/*
 * Sends socket monitoring events to the CatMonitorManager service as HTTP-style records. Each
 * report method fills a CatHttpInfo with a fixed URL path from SocketMonitorConstant, status and
 * HTTP codes, and a JSON extra string built from the identity in paramProvider. A single lazily
 * created instance is shared, and init sets the provider, so it should come before any report.
 * Message reports are skipped while no provider is set; connection and heartbeat reports read the
 * provider directly.
 */
package com.sankuai.ng.common.websocket.monitor;

import com.google.gson.JsonObject;
import com.sankuai.ng.business.common.monitor.cat.CatHttpInfo;
import com.sankuai.ng.business.common.monitor.cat.CatMonitorManager;

public final class SocketMonitorHelper {

    private ISocketMonitorParamProvider paramProvider;

    private SocketMonitorHelper(){}

    public static SocketMonitorHelper getInstance() {
        return HOLDER.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static final class HOLDER{
        private static final SocketMonitorHelper INSTANCE = new SocketMonitorHelper();
    }

    /**
     * Replaces any earlier provider; later reports read the new one.
     */
    public void init(ISocketMonitorParamProvider socketMonitorParamProvider){
        paramProvider = socketMonitorParamProvider;
    }

    public void reportAckMsg(String msgId, String msgType, String originMsgId) {
        if (paramProvider == null) {
            return;
        }
        CatHttpInfo socketInfo = new CatHttpInfo();
        socketInfo.setUrl(SocketMonitorConstant.ACK_MSG);
        socketInfo.setStatusCode(0);
        socketInfo.setHttpCode(200);
        socketInfo.setExtraData(createMsgExtraData(msgId, msgType, originMsgId));
        CatMonitorManager.getInstance().getCatMonitorService().report(socketInfo);
    }
    /**
     * sendTime must be in epoch milliseconds: sent at 1000 and received at 1250 gives a response
     * time of 250.
     */
    public void reportReceiveMsg(String msgId, String msgType, String originMsgId, long sendTime) {
        if (paramProvider == null) {
            return;
        }
        long responseTime = System.currentTimeMillis() - sendTime;
        CatHttpInfo socketInfo = new CatHttpInfo();
        socketInfo.setUrl(SocketMonitorConstant.RECEIVE_MSG);
        socketInfo.setStatusCode(0);
        socketInfo.setHttpCode(200);
        socketInfo.setResponseTime((int) responseTime);
        socketInfo.setExtraData(createMsgExtraData(msgId, msgType, originMsgId));
        CatMonitorManager.getInstance().getCatMonitorService().report(socketInfo);
    }

    /**
     * The time argument is reported as the response time, truncated to int.
     */
    public void reportSocketConnected(long time, String sessionId) {
        CatHttpInfo socketInfo = new CatHttpInfo();
        socketInfo.setUrl(SocketMonitorConstant.SOCKET_CONNECTED);
        socketInfo.setStatusCode(0);
        socketInfo.setHttpCode(200);
        socketInfo.setResponseTime((int) time);
        socketInfo.setExtraData(createHeartBeatExtraData(sessionId));
        CatMonitorManager.getInstance().getCatMonitorService().report(socketInfo);
    }

    public void reportSocketHeartBeat(String sessionId) {
        CatHttpInfo socketInfo = new CatHttpInfo();
        socketInfo.setUrl(SocketMonitorConstant.SOCKET_HEARTBEAT);
        socketInfo.setStatusCode(0);
        socketInfo.setHttpCode(200);
        socketInfo.setExtraData(createHeartBeatExtraData(sessionId));
        CatMonitorManager.getInstance().getCatMonitorService().report(socketInfo);
    }

    public void reportSocketHeartBeatTimeout(String sessionId) {
        CatHttpInfo socketInfo = new CatHttpInfo();
        socketInfo.setUrl(SocketMonitorConstant.SOCKET_HEARTBEAT);
        // Same path as reportSocketHeartBeat; the status code 1000 instead of 0 is what separates
        // a timeout from a normal beat.
        socketInfo.setStatusCode(1000);
        socketInfo.setHttpCode(200);
        socketInfo.setExtraData(createHeartBeatExtraData(sessionId));
        CatMonitorManager.getInstance().getCatMonitorService().report(socketInfo);
    }


    /**
     * Builds the message extra data; the message id is stored under msgId, and tunnel is always
     * ws.
     */
    private String createMsgExtraData(String reportMsgId,  String msgType, String originMsgId) {
        JsonObject json = new JsonObject();
        json.addProperty("msgType", msgType);
        json.addProperty("msgId", reportMsgId);
        json.addProperty("targetAppCode", paramProvider.getAppCode());
        json.addProperty("targetDeviceId", paramProvider.getDeviceId());
        json.addProperty("originMsgId", originMsgId);
        json.addProperty("tunnel", "ws");
        return json.toString();
    }

    /**
     * Builds the extra data shared by connection and heartbeat reports.
     */
    private String createHeartBeatExtraData(String sessionId) {
        JsonObject json = new JsonObject();
        json.addProperty("appCode", paramProvider.getAppCode());
        json.addProperty("deviceId", paramProvider.getDeviceId());
        json.addProperty("sessionId", sessionId);
        json.addProperty("poiId", paramProvider.getPoiId());
        return json.toString();
    }
}
