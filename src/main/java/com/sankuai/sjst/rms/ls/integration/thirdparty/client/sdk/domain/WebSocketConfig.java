/*
 * Supplies the socket settings used by SocketIOFactory: no extra headers, forced reconnect, a
 * heartbeat every 10 with a timeout of 5, and a URL built from the SDK properties. Values are read
 * from ThirdPartyPlatformManager.getProperties() on each call, so init must have run first.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain;

import com.sankuai.ng.common.websocket.DeviceType;
import com.sankuai.ng.common.websocket.IWebSocketConfig;
import com.sankuai.ng.common.websocket.heartbeat.AbstractHeartBeatProvider;
import com.sankuai.ng.common.websocket.heartbeat.IHeartBeatProvider;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager;

import java.util.Collections;
import java.util.Map;

import okhttp3.HttpUrl;

public class WebSocketConfig implements IWebSocketConfig {

    @Override
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isForceReconnect() {
        return true;
    }

    @Override
    public IHeartBeatProvider getHeartBeatProvider() {
        // A new provider is created on every call.
        return new HeartBeatProvider();
    }

    @Override
    public String getUrl() {
        return new HttpUrl.Builder()
                .scheme("http")
                .host(ThirdPartyPlatformManager.getProperties().getMasterPosIp())
                .port(3029)
                .addQueryParameter("poiId", String.valueOf(ThirdPartyPlatformManager.getProperties().getPoiId()))
                .addQueryParameter("deviceId", "0")
                .addQueryParameter("deviceType", String.valueOf(DeviceType.SLAVE_POS.getCode()))
                .addQueryParameter("appCode", String.valueOf(ThirdPartyPlatformManager.getProperties().getAppCode()))
                .build()
                .toString();
    }

    private static class HeartBeatProvider extends AbstractHeartBeatProvider {
        @Override
        public boolean isHeartBeatStart() {
            return true;
        }

        @Override
        public int getHeartBeatInterval() {
            return 10;
        }

        @Override
        public int getHeartBeatTimeout() {
            return 5;
        }
    }
}
