// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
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
