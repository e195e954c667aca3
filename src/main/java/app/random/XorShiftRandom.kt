package app.random

import java.io.Serializable

/**
 * Random number generator based on a xorshift algorithm with an additive counter.
 */
@Suppress("SERIALIZER_TYPE_INCOMPATIBLE")
class XorShiftRandom internal constructor(
    private var x: Int, private var y: Int, private var z: Int, private var w: Int, private var v: Int, private var addend: Int
) : RandomSource(), Serializable {

    init {
        // At least one of x..v must be nonzero, or the xorshift part stays zero; addend is not
        // checked. The two-seed constructor always passes, since v is seed1.inv().
        require((x or y or z or w or v) != 0) { "Initial state must have at least one non-zero element." }
        // Discards 64 outputs, so that closely related seeds diverge before the first value is
        // returned.
        for (i in 0 until 64) nextInt()
    }

    /**
     * Creates Xor Shift Random number generator with the initial `seed1` and `seed2`.
     */
    constructor(seed1: Int, seed2: Int) : this(
        seed1, seed2, 0, 0, seed1.inv(), seed1 shl 10 xor (seed2 ushr 4)
    )

    /**
     * Produces a next random value with the specified number of bits.
     */
    override fun nextBits(bits: Int): Int = takeUpperBits(nextInt(), bits)

    /**
     * Product a next random Int value.
     */
    override fun nextInt(): Int {
        val t = x
        val s = w
        x = y
        y = z
        z = s
        w = v
        val t1 = t xor (t ushr 2)
        val v1 = (v xor (v shl 4)) xor (t1 xor (t1 shl 1))
        v = v1
        // addend wraps on overflow. The result is the xorshift word plus this counter.
        addend += 362437
        return v1 + addend
    }

    private companion object
}
