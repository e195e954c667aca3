package app.reflect;

public enum Visibility {
    PUBLIC ,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * Built once at class load from values(), in declaration order.
     */
    private static final q4.a_2 entries = q4.b_2.a(values());

}
