/*
 * Identity and timing settings, in seconds, that HeartBeatHelper reads for each ping and schedule.
 */
package com.sankuai.ng.common.websocket.heartbeat;

public interface IHeartBeatProvider {

    int getDeviceId();

    int getDeviceType();

    int getPoiId();

    int getHeartBeatInterval();

    int getHeartBeatTimeout();

    boolean isHeartBeatStart();
}
