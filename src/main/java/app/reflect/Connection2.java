/*
 * Annotated declaration container that exposes a label, an object-matching test and its own
 * hashCode.
 */
package app.reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KDeclarationContainer;

public interface Connection2 extends KDeclarationContainer, KAnnotatedElement {
    String getLabel();

    boolean matches(final Object o);
    @Override
    int hashCode();

}
