/*
 * Stores one value that the first setValueOnce call with a non-null argument fixes for good; later
 * calls change nothing, and both accessors lock on the instance.
 */
package app.buffer;

import java.util.ArrayList;

public class ValueHolder extends ArrayList {
    private Object value;

    public synchronized Object getValue() {
        return value;
    }

    public synchronized void setValueOnce(Object val) {
        if (value == null) {
            value = val;
        }
    }
}
