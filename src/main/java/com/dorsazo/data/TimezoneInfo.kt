/*
 * Holds a network token and zone entries, and get returns the first entry whose source matches, or
 * null.
 */
package com.dorsazo.data

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class TimezoneInfo(val networkToken: String = "", val zoneInfos: List<ZoneInfo> = emptyList()) {

    companion object {
        private val EMPTY = TimezoneInfo()
    }

    fun get(source: String): ZoneInfo? {
        return zoneInfos.find { source == it.source }
    }
}
