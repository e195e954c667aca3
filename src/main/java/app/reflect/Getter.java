/*
 * A Property that is also a no-argument function returning its value.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

public interface Getter extends Property, Function0 {
    Object get();

}
