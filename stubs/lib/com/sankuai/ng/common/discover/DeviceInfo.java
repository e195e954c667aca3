// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.discover;

/** A POS device found on the LAN. */
public class DeviceInfo {
    public String deviceIp;
}
