/*
 * Carries the failure type as a public field, and repeats it in the message; type 2 reads
 * "type=2".
 */
package app.dorsazo.client;

/**
 * A module of the server app can't be reached. Type 1: it can't be bound, 2: the server is
 * disabled, 3: it isn't installed, 4: no answer in time.
 */
public class TokenException extends Exception {
    public final int type;

    public TokenException(int type) {
        super("type=" + type);
        this.type = type;
    }
}
