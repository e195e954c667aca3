// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package core.errors;

/** A TV service call that failed with the service's message. */
public class FixedMessageException extends Exception {
    public FixedMessageException(String message) {
        super(message);
    }
}
