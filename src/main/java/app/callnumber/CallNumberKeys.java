/*
 * Holds the string keys and log tag used for call-number handling. Every field except LOG_TAG is a
 * mutable static, so any code can reassign one and change what all readers see.
 */
package app.callnumber;

public abstract class CallNumberKeys {
    public static String nameKey = "callnumber";
    public static final String LOG_TAG = "CallNumber";
    /**
     * The three function-check keys share a dotted "callnumber.function.check" prefix, while the
     * other keys use underscores.
     */
    public static String functionCheckBodyKey = "callnumber.function.check.body";
    public static String functionCheckConfigKey = "callnumber.function.check.config";
    public static String functionCheckReplyKey = "callnumber.function.check.reply";
    public static String bodyKey = "callnumber_body";
    public static String bodyExceptionKey = "callnumber_body_exception";
    public static String requestExceptionKey = "callnumber_request_exception";
    public static String configKey = "callnumber_config";
}
