// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.discover;

/** Holds the POS device the app selected among those discovered. */
public final class DeviceDiscoverManager {
    private static final DeviceDiscoverManager INSTANCE = new DeviceDiscoverManager();
    private volatile DeviceInfo selectedDevice;

    public static DeviceDiscoverManager getInstance() {
        return INSTANCE;
    }

    public DeviceInfo getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(DeviceInfo device) {
        selectedDevice = device;
    }
}
