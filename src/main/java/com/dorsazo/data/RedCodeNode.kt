package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of a RedCodeRst list: the red code, the retry interval and its [min, max] range.
 */
@Serializable
data class RedCodeNode(
    @SerialName("red_code") val redCode: Int = 0,
    @SerialName("inter_tm") val interTm: Int = 0,
    @SerialName("inter_range") val interRange: List<Int> = emptyList(),
)
