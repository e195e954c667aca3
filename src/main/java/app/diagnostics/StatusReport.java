/*
 * Keeps global diagnostics in mutable static fields. buildReport joins them into CRLF-separated
 * text: a connection-state line, an optional received-data line, and a sent-data line.
 */
package app.diagnostics;

public abstract class StatusReport {
    public static boolean enabled = true;
    public static String connectionState = "NONE";
    public static String receivedData = "NONE";
    public static String sentData = "NONE";
    public static int errorCount;

    public static String buildReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("\u591a\u5634\u732bCA\u4e3b\u673a\u8fde\u63a5\u72b6\u6001:");
        sb.append(connectionState);
        sb.append("\r\n");
        // The received-data line is added only when connectionState equals one fixed label. Any
        // other state, including the default "NONE", omits it, and a null connectionState throws
        // here.
        if (connectionState.equals("\u901a\u4fe1\u6b63\u5e38")) {
            sb.append("\u63a5\u6536\u5230\u7684\u539f\u6570\u636e:");
            sb.append(receivedData);
            sb.append("\r\n");
        }
        sb.append("\u53d1\u9001\u51fa\u53bb\u7684\u6570\u636e:");
        // The last line has no trailing CRLF.
        sb.append(sentData);
        return sb.toString();
    }
}
