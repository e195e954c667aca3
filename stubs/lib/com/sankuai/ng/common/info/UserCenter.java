// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.info;

/**
 * The signed-in device of this box. The third-party client never signs in as a POS, so it is
 * device 0 of poi 0 and not the master POS.
 */
public final class UserCenter {
    private static final UserCenter INSTANCE = new UserCenter();

    private int poiId;
    private int deviceId;
    private boolean masterPOS;

    private UserCenter() {
    }

    public static UserCenter getInstance() {
        return INSTANCE;
    }

    public int getPoiId() {
        return poiId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public boolean isMasterPOS() {
        return masterPOS;
    }
}
