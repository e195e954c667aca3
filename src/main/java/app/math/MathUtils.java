/*
 * Static int helpers: one clamps a value into a range, the other narrows a long without
 * wraparound.
 */
package app.math;

import com.google.common.base.Preconditions;

public abstract class MathUtils extends MathBase {
    /**
     * Example: clamp(15, 0, 10) = min(max(15, 0), 10) = 10. If min > max, it throws
     * IllegalArgumentException.
     */
    public static int clamp(final int a,final int min,final int max) {
        Preconditions.checkArgument(min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
        return Math.min(Math.max(a,min), max);
    }

    /**
     * For 3000000000L this returns Integer.MAX_VALUE, not the negative number a plain cast
     * produces.
     */
    public static int saturatedToInt(long a) {
        if (a > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (a < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) a;
    }

}
