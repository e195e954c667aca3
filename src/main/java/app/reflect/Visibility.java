/*
 * Four visibility levels, plus an EnumDescriptor built once from values().
 */
package app.reflect;

public enum Visibility {
    PUBLIC ,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final app.enums.EnumDescriptor entries = app.enums.EnumEntriesFactory.enumEntries(values());

}
