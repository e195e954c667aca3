/*
 * Serializable reply with a required rst string, plus error_code, error_msg and req_method fields
 * that fall back to defaults when absent.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rst (
    val rst: String,
    @SerialName("error_code")
    val errorCode: Int = 0,
    @SerialName("error_msg")
    val errorMsg: String = "",
    @SerialName("req_method")
    val method: String = "",
) {
    companion object

}
