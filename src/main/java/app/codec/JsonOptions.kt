/*
 * Makes Json accept unknown keys and lenient input, and write default-valued properties when
 * encoding.
 */
package app.codec

import kotlinx.serialization.json.JsonBuilder

object JsonOptions {

    fun configure(json: JsonBuilder) {
        with(json) {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }
    }
}
