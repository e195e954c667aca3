/*
 * Enumerates two device states, FOUND and LOST, with no attached data.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.enmus;

public enum DeviceStatus {
    FOUND,
    LOST;

    private DeviceStatus() {
    }
}
