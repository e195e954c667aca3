// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.commonutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date helpers. */
public final class DateUtils {

    private DateUtils() {
    }

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** yyyy-MM-dd HH:mm:ss.SSS */
    public static String formatFullMicroTime(long millis) {
        return format(millis, "yyyy-MM-dd HH:mm:ss.SSS");
    }
}
