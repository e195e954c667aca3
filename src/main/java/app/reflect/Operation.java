/*
 * A Callable that is also a function, adding modifier queries such as inline and suspend.
 */
package app.reflect;

import kotlin.Function;

public interface Operation extends Callable, Function {

    boolean isExternal();
    boolean isInfix();
    boolean isInline();

    boolean isOperator();

    boolean isSuspend();

}
