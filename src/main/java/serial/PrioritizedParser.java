/*
 * Base for unsolicited-data parsers: higher priority matches first, match returns the reader's
 * codes, and setResult stores the delivered event.
 */
package serial;

public abstract class PrioritizedParser {
    public final int priority;
    int result;
    Object payload;

    public PrioritizedParser(int priority) {
        this.priority = priority;
    }

    protected final void setResult(int result, Object payload) {
        this.result = result;
        this.payload = payload;
    }

    public abstract int match(ReceiveBuffer buffer);
}
