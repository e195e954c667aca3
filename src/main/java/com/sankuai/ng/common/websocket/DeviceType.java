package com.sankuai.ng.common.websocket;

/** Device role sent to the socket server; codes as in AbstractHeartBeatProvider (master 1, other 2). */
public enum DeviceType {
    MASTER_POS(1),
    SLAVE_POS(2);

    public final int code;

    DeviceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
