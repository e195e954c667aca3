package app.codec

import P4.e_2

object JsonOptions {

    /**
     * Builder hook for JsonCodec; all three flags are switched on.
     */
    fun configure(json: e_2) {
        with(json) {
            e(true)
            f(true)
            d(true)
        }
    }
}
