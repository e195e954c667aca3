package app.message;

import kotlin.Function;

/**
 * Describes one target method by class and name and gives it a process-wide id. Subclasses
 * implement run() and unpack the pooled holder that matches their arity.
 */
public abstract class ReflectiveCall implements Function<Object> {
    /**
     * The last method ID to be used for reflective calls.
     *
     * Access to this field is guarded by synchronizing on {@link ReflectiveCall}.class.
     */
    private static int sLastMethodId = 0;

    /**
     * Get the next available method ID. It is safe to call this from multiple threads.
     */
    public static synchronized int nextMethodId() {
        // This is a post-increment, so the first caller gets 0 and the next gets 1. After
        // Integer.MAX_VALUE ids the int wraps to negative values.
        return sLastMethodId++;
    }

    /**
     * Unboxes a {@link Boolean} value. Nulls will be converted into a false value.
     */
    public static boolean unboxBoolean(Boolean value) {
        if (value == null) {
            return false;
        }
        return value;
    }

    /**
     * Unboxes a {@link Byte} value. Nulls will be converted into a 0 value.
     */
    public static byte unboxByte(Byte value) {
        if (value == null) {
            return 0x00;
        }
        return value;
    }

    /**
     * Unboxes a {@link Character} value. Nulls will be converted into the character '0'.
     */
    public static char unboxCharacter(Character value) {
        if (value == null) {
            // Unlike the numeric helpers, which return zero, the null default here is the
            // character '0' (code 48), not '\0'.
            return '0';
        }
        return value;
    }

    /**
     * Unboxes an {@link Integer} value. Nulls will be converted into a 0 value.
     */
    public static int unboxInteger(Integer value) {
        if (value == null) {
            return 0;
        }
        return value;
    }

    /**
     * Unboxes a {@link Long} value. Nulls will be converted into a 0 value.
     */
    public static long unboxLong(Long value) {
        if (value == null) {
            return 0;
        }
        return value;
    }

    /**
     * Unboxes a {@link Float} value. Nulls will be converted into a 0 value.
     */
    public static float unboxFloat(Float value) {
        if (value == null) {
            return 0.0f;
        }
        return value;
    }

    /**
     * Unboxes a {@link Double} value. Nulls will be converted into a 0 value.
     */
    public static double unboxDouble(Double value) {
        if (value == null) {
            return 0;
        }
        return value;
    }

    /**
     * A unique ID used to identify this method call.
     */
    public final int id;

    /**
     * The class that owns the method targeted in the call.
     */
    public final Class<Object> clazz;

    /**
     * The name of the method being targeted.
     */
    public final String methodName;

    /**
     * Default constructor, initializes data needed for reflective calls to the target.
     * <ul>
     * <li>{@code clazz} the {@link Class} that owns the target method.
     * <li>{@code methodName} the name of the target method itself.
     * </ul>
     */
    protected ReflectiveCall(Class clazz, String methodName) {
        this.clazz = clazz;
        this.methodName = methodName;
        // An id is drawn for every instance. Two runners for the same class and method therefore
        // still get distinct ids.
        this.id = nextMethodId();
    }

    /**
     * Run the reflective call with the provided target and arguments.
     *
     * @param target the object to call the method on.
     * @param args   the pooled arguments to call the method with.
     * @return the object returned by the call.
     */
    public abstract Object run(Object target, PoolableObject args);
}
