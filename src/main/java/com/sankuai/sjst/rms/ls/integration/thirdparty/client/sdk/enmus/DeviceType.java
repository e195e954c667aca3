/*
 * Lists three device kinds, each holding its own name as a string.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.enmus;

public enum DeviceType {
    POS("POS"),
    WAITER("WAITER"),

    KDS("KDS");

    DeviceType(String type) {
        this.deviceType = type;
    }

    String deviceType;
}
