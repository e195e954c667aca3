/*
 * Each draw goes straight to the subclass's Random, after adjustments.
 */
package app.random

import java.util.Random

/**
 * A [RandomSource] over a java.util.Random that the subclass gives.
 */
abstract class RandomProvider : RandomSource() {
    abstract fun getRandom(): Random

    /**
     * getRandom() is called on every draw and never cached here; nextBits keeps the top bits of
     * one 32-bit draw.
     */
    override fun nextBits(bits: Int): Int = takeUpperBits(getRandom().nextInt(), bits)

    override fun nextInt(): Int = getRandom().nextInt()

    override fun nextIntBound(bound: Int): Int = getRandom().nextInt(bound)
}
