/*
 * Subtype of Callable that declares no members of its own.
 */
package app.reflect;

public interface Property extends Callable {
}
