/*
 * Supplies the default socket settings: no extra headers and a heartbeat provider that keeps the
 * abstract base's behavior. The URL depends on the device's role. A master POS connects to
 * loopback, and any other device connects to the IP of the device picked through discovery. Forced
 * reconnection is requested only for non-master devices.
 */
package com.sankuai.ng.common.websocket;

import com.sankuai.ng.common.discover.DeviceDiscoverManager;
import com.sankuai.ng.common.discover.DeviceInfo;
import com.sankuai.ng.common.info.BaseConfig;
import com.sankuai.ng.common.info.UserCenter;
import com.sankuai.ng.common.websocket.heartbeat.AbstractHeartBeatProvider;
import com.sankuai.ng.common.websocket.heartbeat.IHeartBeatProvider;

import java.util.Collections;
import java.util.Map;

import okhttp3.HttpUrl;

final class DefaultWebSocketConfig implements IWebSocketConfig {

    private static final String MASTER_POS_IP = "127.0.0.1";

    private static class DefaultHeartBeatProvider extends AbstractHeartBeatProvider {
    }

    @Override
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public IHeartBeatProvider getHeartBeatProvider() {
        return new DefaultHeartBeatProvider();
    }

    @Override
    public String getUrl() {

        DeviceInfo selectedDevice = DeviceDiscoverManager.getInstance().getSelectedDevice();
        // For a non-master device, a selected device must already exist, or reading deviceIp
        // throws NullPointerException.
        String ip = UserCenter.getInstance().isMasterPOS()?MASTER_POS_IP:selectedDevice.deviceIp;
        DeviceType deviceType = UserCenter.getInstance().isMasterPOS() ? DeviceType.MASTER_POS :
                DeviceType.SLAVE_POS;
        return new HttpUrl.Builder().scheme("http")
                .host(ip)
                .port(3029)
                .addQueryParameter("poiId", String.valueOf(UserCenter.getInstance().getPoiId()))
                .addQueryParameter("deviceId", String.valueOf(UserCenter.getInstance().getDeviceId()))
                .addQueryParameter("deviceType", String.valueOf(deviceType.code))
                .addQueryParameter("appCode", String.valueOf(BaseConfig.appCode))
                .build().toString();
    }

    @Override
    public boolean isForceReconnect() {
       return !UserCenter.getInstance().isMasterPOS();
    }
}
