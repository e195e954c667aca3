/*
 * Formats the gap between two millisecond times as a short age text.
 */
package app.time;

/**
 * Time texts for dumps.
 */
public class TimeUtils {
    /**
     * How long before now (same clock) time was, e.g. format(1000, 66000) gives "1m5s ago".
     */
    public static String format(long time, long now) {
        long s = (now - time) / 1000;
        if (s < 60) return s + "s ago";
        if (s < 3600) return (s / 60) + "m" + (s % 60) + "s ago";
        // For example, s = 7384 gives "2h3m ago"; the leftover seconds are dropped.
        return (s / 3600) + "h" + (s % 3600 / 60) + "m ago";
    }
}
