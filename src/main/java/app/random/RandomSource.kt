package app.random

import app.throwable.PlatformRandom
import java.io.Serializable

/**
 * Generic random source, produces random integers with arbitrary ranges.
 */
abstract class RandomSource {
    /**
     * Returns the next `bits` random bits, as an Int value.
     */
    abstract fun nextBits(bits: Int): Int

    /**
     * Returns the next 32 random bits, as an Int value.
     */
    abstract fun nextInt(): Int

    /**
     * Product a next random Int value between zero (inclusive) and `bound` (exclusive).
     */
    open fun nextIntBound(bound: Int): Int = nextIntRange(0, bound)

    /**
     * Product a next random Int value between `from` (inclusive) and `until` (exclusive).
     */
    open fun nextIntRange(from: Int, until: Int): Int {
        checkRange(from, until)
        val n = until - from

        // n == Int.MIN_VALUE means the span is exactly 2^31 and overflowed. It passes the
        // power-of-two test below, like n = 8, where nextBits gets 3 bits for 0..7.
        return if (n > 0 || n == Int.MIN_VALUE) {
            (if (n and -n == n) {
                nextBits(fastLog2(n))
            } else {
                var bits: Int
                var value: Int
                do {
                    // bits is 0..2^31-1. The sum overflows negative only when bits falls in the
                    // last partial block of n, so those draws are retried to avoid modulo bias.
                    bits = nextInt() ushr 1
                    value = bits % n
                } while (bits - value + (n - 1) < 0)

                value
            }) + from
        } else {
            // A negative n means the span exceeds Int.MAX_VALUE, as from = -2 and until =
            // Int.MAX_VALUE do. Full 32-bit draws are retried until one lands in range.
            var value: Int
            do {
                value = nextInt()
            } while (from > value || value >= until)

            value
        }
    }

    /**
     * [RandomSource] that delegates to the platform default source.
     */
    companion object : RandomSource(), Serializable {
        /**
         * Every call, including the bound and range overloads, goes to the platform source.
         */
        private val defaultSource = PlatformRandom.defaultRandomSource()

        override fun nextBits(bits: Int): Int = defaultSource.nextBits(bits)

        override fun nextInt(): Int = defaultSource.nextInt()

        override fun nextIntBound(bound: Int): Int = defaultSource.nextIntBound(bound)

        override fun nextIntRange(from: Int, until: Int): Int = defaultSource.nextIntRange(from, until)
    }
}
