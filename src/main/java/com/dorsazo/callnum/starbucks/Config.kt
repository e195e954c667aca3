/*
 * Holds one remote file's source settings; isValid accepts only an updateGap of at least 10 with
 * an http or https URL, so the shared default from getDefault is never valid.
 */
package com.dorsazo.callnum.starbucks

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val updateGap: Long = 0,
    val url: String = "",
    val key: String = "",
    val iv: String = "",
    val lastUpdate: Long = 0,
    val info: String = "") {

    val isValid: Boolean
        get() {
            if (updateGap < 10) {
                return false
            }
            if (url.isEmpty()) {
                return false
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return true
            }
            return false
        }

    companion object {
        private val EMPTY = Config()

        fun getDefault(): Config = EMPTY
    }
}
