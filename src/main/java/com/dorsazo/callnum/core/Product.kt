/*
 * Serializable product record whose fields all have defaults, so any field missing from the input
 * decodes to an empty value.
 */
package com.dorsazo.callnum.core

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val name: String = "",
    val id: String = "",
    val tags: List<String> = emptyList(),
    val prices: List<Price> = emptyList(),
    val extraInfo: @Polymorphic ExtraInfo = ExtraInfo.EMPTY
)
