/*
 * Greatest common divisor and least common multiple of two longs.
 */
package com.sankuai.ng.commonutils;

public final class MathUtils {

    private MathUtils() {

    }

    /**
     * Swaps so that a >= b, then takes repeated remainders, saving b whenever it divides a.
     * Example (12, 18): after the swap a=18 and b=12; then a becomes 6, swaps to a=12 and b=6,
     * d=6, and the next remainder 0 ends the loop. A zero argument throws ArithmeticException.
     */
    public static long maxCommonDivisor(long a, long b) {
        if (a < b) {
            a = a + b;
            b = a - b;
            a = a - b;
        }

        long d = 0;
        if (a % b == 0) {
            d = b;
        }

        while (true) {
            a = a % b;

            if (a <= 0) {
                break;
            }

            if (a < b) {
                // 交换 a b
                a += b;
                b = a - b;
                a = a - b;

            }

            if (a % b == 0) {
                d = b;
            }
        }

        return d;
    }

    public static long minCommonMultiple(long a, long b) {
        // Example: lcm(4, 6) = 24 / 2 = 12. The product a * b can overflow long before the
        // division.
        return (a * b) / maxCommonDivisor(a, b);
    }
}
