/*
 * Declares a single poll() that returns the current value as an untyped Object.
 */
package app.hardware.source;

/** A hardware value source polled for its current value. */
public interface Source {
    Object poll();
}
