/*
 * Bit helpers for the RandomSource implementations.
 */
package app.random

/** Fails unless until > from. */
internal fun checkRange(from: Int, until: Int) {
    require(until > from) { "Random range is empty: [$from, $until)." }
}

/** Floor of log2 of a positive value. */
internal fun fastLog2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)

/** The upper bitCount bits of value, in the low bits; 0 for bitCount 0. */
internal fun takeUpperBits(value: Int, bitCount: Int): Int =
    value.ushr(32 - bitCount) and (-bitCount).shr(31)
