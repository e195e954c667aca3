/*
 * Decides, with one regular expression, whether a host string is an IP literal or a name.
 */
package util;

import java.util.regex.Pattern;

/**
 * Host name helpers for certificate host checks.
 */
public final class HostUtils {
    // an IPv6 literal (hex and colons, maybe a dotted tail) or a dotted IPv4 address
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private HostUtils() {
    }

    /** True when host is written as an IP address rather than a name. */
    public static boolean isIpAddress(String host) {
        return IP_ADDRESS.matcher(host).matches();
    }
}
