/*
 * Both methods return epoch milliseconds from the same clock. The month start uses the default
 * time zone's calendar, so its value shifts with the device settings.
 */
package com.dorsazo.callnum.meituan;

import java.util.Calendar;

/** Epoch-millisecond bounds for the cloud's date-range queries. */
public final class TimestampUtils {
    private TimestampUtils() {
    }

    /** 00:00:00.000 local time on the first day of this month. */
    public static long getStartOfMonthTimestamp() {
        // Starts at the current moment and then resets each field below the month.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }
}
