// State of the screen's serial link (reads, writes, the screen-id login), kept in static fields
// for the debug dumps and the login wait.
package app.status;

/**
 * Every field is public and static, so all code in the process reads and writes one shared copy.
 */
public class SerialStatus {
    public static boolean debug = false;

    /** Text of the last read result, e.g. "串口读取正常". */
    public static String readStatus = "";
    /** Text of the last write result, e.g. "串口写入正常". */
    public static String writeStatus = "";

    /** Chunks of a command gathered until it is complete. */
    public static String pendingText = "";
    /** The last complete command handled. */
    public static String lastCommand = "";
    /**
     * Starts empty like the other texts, so a dump taken before any command shows a blank rather
     * than null.
     */
    public static String lastCallNumber = "";

    /** Result of the screen-id login, e.g. "Login Success". */
    public static String loginMessage = "";
    /**
     * False until some code sets it; it sits beside loginMessage, which carries the matching text.
     */
    public static boolean loginSuccess = false;

    /** Floor info JSON received last. */
    public static String floorInfo = "";
}
