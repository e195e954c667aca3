/*
 * An immutable pair of table numbers whose fields are set once in the constructor.
 */
package app.config;

/** The waiting and called table numbers a LAN player sends (message 1002). */
public class WaitCallConfig {
    public final int waitTable;
    public final int callTable;

    public WaitCallConfig(int waitTable, int callTable) {
        this.waitTable = waitTable;
        this.callTable = callTable;
    }
}
