package app.reflect;

import w4.l_2;

public interface PropertyAccessor extends Property, l_2 {

    /**
     * Reads the value for the given receiver, unlike Getter's argument-free get.
     */
    Object get(Object R);


    interface Setter extends Operation, l_2 {

    }

    Setter getSetter();


}
