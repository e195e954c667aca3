/*
 * Serializable image entry with a URL read from the "image_url" key and an integer sort order.
 */
package com.dorsazo.callnum.pos2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Image(
    @SerialName("image_url")
    val imageUrl: String? = null,
    val sort: Int = 0
)
