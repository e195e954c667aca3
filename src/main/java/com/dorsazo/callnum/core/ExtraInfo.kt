/*
 * Serializable base type for product extras; EMPTY is a shared default instance, written with the
 * polymorphic type name "empty".
 */
package com.dorsazo.callnum.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("empty")
open class ExtraInfo {
    companion object {
        val EMPTY = ExtraInfo()
    }
}
