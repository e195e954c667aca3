package app.reflect;

import w4.a_2;

public interface Getter extends Property, a_2 {
    /**
     * Reads the current value; takes no receiver, unlike PropertyAccessor.get.
     */
    Object get();

}
