/*
 * Contract for an annotated callable element. It can be invoked with positional arguments or a
 * map, and it reports its parameters, return type, type parameters, visibility and modifiers.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;

public interface Callable extends KAnnotatedElement {

    Object call(Object... args);
    Object callBy(final Map args);
    List getParameters();
    KType getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

}
