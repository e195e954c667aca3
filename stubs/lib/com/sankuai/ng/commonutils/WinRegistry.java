// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.commonutils;

import java.util.Map;

/**
 * Reads values under a Windows registry key. The registry exists only on Windows; this box runs
 * Android, where a key has no values and the read gives null.
 */
public final class WinRegistry {
    private WinRegistry() {
    }

    public static Map<String, String> valuesForPath(int hkey, String path) {
        return null;
    }
}
