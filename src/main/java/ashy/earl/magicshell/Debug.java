/*
 * Defines bit flags that choose which host traffic a module logs, and helpers that test a combined
 * int flag and turn it into text. Flags combine with bitwise OR, so FLAG_ALL is 7 and FLAG_DISABLE
 * is 0.
 */
package ashy.earl.magicshell;

import androidx.annotation.Keep;

@Keep
public class Debug {

    /**
     * module record host request
     */
    public static final int FLAG_LOG_HOST_REQUEST = 1;
    /**
     * module record host response
     */
    public static final int FLAG_LOG_HOST_RESPONSE = 2;
    /**
     * module record host callback
     */
    public static final int FLAG_LOG_CALLBACK = 4;

    /**
     * all
     */
    public static final int FLAG_ALL = FLAG_LOG_HOST_REQUEST | FLAG_LOG_HOST_RESPONSE | FLAG_LOG_CALLBACK;

    /**
     * disabled
     */
    public static final int FLAG_DISABLE = 0;

    @Keep
    public static boolean logHostCallback(int flag) {
        return (flag & FLAG_LOG_CALLBACK) != 0;
    }

    @Keep
    public static boolean logHostRequest(int flag) {
        return (flag & Debug.FLAG_LOG_HOST_REQUEST) != 0;
    }

    @Keep
    public static boolean logHostResponse(int flag) {
        return (flag & FLAG_LOG_HOST_RESPONSE) != 0;
    }

    @Keep
    public static boolean logHostAll(int flag) {
        // True only when all three bits are set; flag 3 (request and response only) returns false.
        return (flag & FLAG_LOG_HOST_RESPONSE) != 0
            && (flag & FLAG_LOG_HOST_REQUEST) != 0
            && (flag & FLAG_LOG_CALLBACK) != 0;
    }

    @Keep
    public static String flagToString(int flag) {
        // Negative values print as "disabled" before any bit is tested, including -1, whose low
        // bits are all set.
        if (flag == 0 || flag < 0) {
            return "disabled";
        }
        StringBuilder sb = new StringBuilder();
        // Names are appended in the fixed order request, response, callback, so 5 gives
        // "host-request, callback". Bits above 4 add nothing, so 8 gives an empty string.
        if ((flag & 1) != 0) {
            sb.append("host-request, ");
        }
        if ((flag & 2) != 0) {
            sb.append("host-response, ");
        }
        if ((flag & 4) != 0) {
            sb.append("callback, ");
        }
        if (sb.length() > 0) {
            // drop the trailing ", "
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }
}
