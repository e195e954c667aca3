/*
 * Checks the current user's Windows AppCompatFlags Layers registry values for a program's
 * compatibility-mode setting and records the result in public static fields, which hold false and
 * empty strings until checkCompatFlag finds a match.
 */
package com.sankuai.ng.commonutils;

import java.util.Map;

public final class CompatModeUtils {

    private CompatModeUtils() {

    }

    public static boolean inCompatMode;

    public static String compatMode = "";

    public static String compatKey = "";

    public static void checkCompatFlag(String exeName) {
        try {
            // -2147483647 (0x80000001) is HKEY_CURRENT_USER
            Map<String, String> values = WinRegistry
                .valuesForPath(-2147483647,
                    "Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers");
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    // Substring match on the key; when several keys match, the last in the map's
                    // iteration order wins, and an exception leaves the fields unchanged.
                    if (entry.getKey().contains(exeName)) {
                        inCompatMode = true;
                        compatKey = entry.getKey();
                        compatMode = entry.getValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
