/*
 * Singleton ValueElement for null: its text is always "null", and serializer() returns
 * NullValueSerializer.INSTANCE.
 */
package app.serial.model;

import K4.b_2;

public final class NullValue extends ValueElement {
    public static final NullValue INSTANCE = new NullValue();

    private static final String nullText = "null";

    @Override
    public String getText() {
        return nullText;
    }

    public final b_2 serializer() {
        return NullValueSerializer.INSTANCE;
    }

    /**
     * The private constructor keeps INSTANCE as the only object, so identity checks against it
     * hold.
     */
    private NullValue() {
        super(null);
    }
}
