/*
 * Describes one price option; extraInfo is decoded through JsonConfig's EmptyExtraInfo
 * registrations and defaults to the shared empty instance.
 */
package com.dorsazo.callnum.core

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class Price(
    val price: String = "",
    val type: String = "",
    val size: String = "",
    val id: String = "",
    val tags: List<String> = emptyList(),
    @Polymorphic
    val extraInfo: EmptyExtraInfo = EmptyExtraInfo.empty
)
