package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decodes the JSON "data" object into lists of RedCodeNode entries keyed by string.
 */
@Serializable
data class RedCodeRst(
    @SerialName("data")
    val map: Map<String, List<RedCodeNode>>
) {
    companion object
}
