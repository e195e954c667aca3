/*
 * Supplies heartbeat settings: device and POI identity come from the UserCenter singleton on each
 * call, while interval, timeout and on/off are fixed defaults that subclasses can override.
 */
package com.sankuai.ng.common.websocket.heartbeat;

import com.sankuai.ng.common.info.UserCenter;

public abstract class AbstractHeartBeatProvider implements IHeartBeatProvider {

    @Override
    public int getDeviceId() {
        return UserCenter.getInstance().getDeviceId();
    }

    @Override
    public int getDeviceType() {
        // Master POS devices report type 1, all others type 2.
        return UserCenter.getInstance().isMasterPOS() ? 1 : 2;
    }

    @Override
    public int getPoiId() {
        return UserCenter.getInstance().getPoiId();
    }

    /**
     * 心跳发送的频率，默认为10s
     */
    @Override
    public int getHeartBeatInterval() {
        return 10;
    }
    /**
     * 心跳包超时时间，默认5s
     */
    @Override
    public int getHeartBeatTimeout() {
        return 5;
    }

    /**
     * 心跳包是否启动，默认为开启
     */
    @Override
    public boolean isHeartBeatStart() {
        return true;
    }
}
