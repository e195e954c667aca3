/*
 * Turns an order time text into epoch milliseconds, read in the device's default time zone.
 */
package com.dorsazo.callnum.kebide;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class KeBiDeUtils {
    public static long getTimestamp(String date) {
        // "T" becomes a space so both separators match the pattern. A parse failure returns 0, and
        // date must not be null.
        String replace = date.replace("T", " ");
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timestamp = 0;
        try {
            timestamp = sdf.parse(replace).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }
}
