/*
 * Three modes for class discriminators; a static descriptor is built from values() when the enum
 * class initializes.
 */
package app.serial.model;

public enum ClassDiscriminatorMode {
    NONE,
    ALL_JSON_OBJECTS,
    POLYMORPHIC,;

    private final static app.enums.EnumDescriptor modeDescriptor = app.enums.EnumEntriesFactory.enumEntries(values());
}
