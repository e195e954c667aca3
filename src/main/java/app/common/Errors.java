/*
 * An abstract holder whose method always throws and never returns normally.
 */
package app.common;

/**
 * Throws for callers that report a broken precondition in one call.
 */
public abstract class Errors {

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }
}
