/*
 * An immutable pair of final strings set once in the constructor; toString prints both fields for
 * logs.
 */
package callnum.model;

/**
 * The queue terminal this box registers as: the shop token (sid of the register channel) and the
 * terminal's sn code (termId), both from the module's config.
 */
public class TerminalInfo {
    public final String token;
    public final String snCode;

    public TerminalInfo(String token, String snCode) {
        this.token = token;
        this.snCode = snCode;
    }

    @Override
    public String toString() {
        return "TerminalInfo{token=" + token + ", snCode=" + snCode + "}";
    }
}
