// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.info;

/** The app's settings the SDK reads: the app code sent to the POS. */
public final class BaseConfig {
    public static int appCode;

    private BaseConfig() {
    }
}
