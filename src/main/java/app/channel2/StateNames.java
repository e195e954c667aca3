/*
 * Maps the channel state ints 1 to 4 to log names. Any other value, including 0, comes back as
 * "unknow-" plus the number, for example "unknow-7".
 */
package app.channel2;

/** Names of a wire channel's states, for logs. */
public final class StateNames {
    private StateNames() {
    }

    public static String describe(int state) {
        switch (state) {
            case 1:
                return "stop";
            case 2:
                return "disconnected";
            case 3:
                return "connected";
            case 4:
                return "ready";
            default:
                return "unknow-" + state;
        }
    }
}
