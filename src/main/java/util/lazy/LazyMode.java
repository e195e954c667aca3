/*
 * Enum of three constants; its static block passes values() to EnumEntriesFactory and keeps the
 * resulting EnumDescriptor privately.
 */
package util.lazy;

import app.enums.EnumDescriptor;
import app.enums.EnumEntriesFactory;

public enum LazyMode {

    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    private static final EnumDescriptor lookup;

    static {
        EnumDescriptor temp = EnumEntriesFactory.enumEntries(values());
        lookup = temp;
    }

}
