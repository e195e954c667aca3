/*
 * A Property read with one argument, exposing a Setter that is itself a one-argument Operation.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

public interface PropertyAccessor extends Property, Function1 {

    Object get(Object R);


    interface Setter extends Operation, Function1 {

    }

    Setter getSetter();


}
