/*
 * Identity values that SocketMonitorHelper adds to each monitoring report.
 */
package com.sankuai.ng.common.websocket.monitor;

public interface ISocketMonitorParamProvider {

    int getAppCode();

    int getDeviceId();

    String getAppVersion();

    int getPoiId();
}
