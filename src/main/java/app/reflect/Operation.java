package app.reflect;

import util.lazy.g_2;

/**
 * Callable with extra modifier flags, each queried by an is method.
 */
public interface Operation extends Callable, g_2 {

    boolean isExternal();
    boolean isInfix();
    boolean isInline();

    boolean isOperator();

    boolean isSuspend();

}
