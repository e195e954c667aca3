package app.serial.model;

public enum ClassDiscriminatorMode {
    NONE,
    ALL_JSON_OBJECTS,
    POLYMORPHIC,;

    /**
     * Built from values(), which lists the constants in declaration order.
     */
    private final static q4.a_2 modeDescriptor =  q4.b_2.a(values());
}
