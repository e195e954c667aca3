/*
 * Static null and equality helpers that delegate to java.util.Objects.
 */
package app.util4;

import java.util.Objects;

public abstract class PackageMatcher {
    /**
     * Returns the argument unchanged when it is non-null; otherwise throws NullPointerException
     * with the given message.
     */
    public static Object requireNonNull(final Object o, final String message) {
        if (null != o) {
            return o;
        }
        throw new NullPointerException(message);
    }

    public static boolean equal(final Object a, final Object b) {
        return Objects.equals(a,b);
    }

    /**
     * The varargs array goes straight to Objects.hash, so the result equals Arrays.hashCode of the
     * arguments, and 1 when there are none.
     */
    public static int hash(final Object ... args) {
        return Objects.hash(args);
    }

}
