/*
 * Serializable settings record for a URL, key, IV, refresh gap and info, with checks for matching
 * source credentials and a usable HTTP(S) URL.
 */
package com.dorsazo.callnum.pos2

import kotlinx.serialization.Serializable

@Serializable
data class Config(
        val updateGap: Long = 0,
        val url: String = "",
        val key: String = "",
        val iv: String = "",
        val lastUpdate: Long = 0,
        val info: String = ""
) {
    companion object {
        val EMPTY = Config()
    }

    fun checkConfig(other: Config): Boolean {
        return url == other.url && key == other.key && iv == other.iv
    }

    fun isValidate(): Boolean {
        return updateGap >= 10 && url.isNotEmpty() &&
                (url.startsWith("http://") || url.startsWith("https://"))
    }

    /**
     * Returns the same instance when the gap is already 10 or more; for example, a gap of 3
     * becomes 10.
     */
    fun makeMiniGap(): Config {
        return if (this.updateGap < 10) this.copy(updateGap = 10)
        else this
    }
}
