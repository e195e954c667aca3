/*
 * Base type for Price extra data; its shared empty instance is the default value.
 */
package com.dorsazo.callnum.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("empty")
open class EmptyExtraInfo() {
    companion object {
        val empty = EmptyExtraInfo()
    }
}
