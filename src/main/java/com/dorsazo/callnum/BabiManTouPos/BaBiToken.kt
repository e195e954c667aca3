/*
 * Holds a token string, its expiresIn text and a timestamp, with equality, hash and text form
 * written out over all three fields.
 */
package com.dorsazo.callnum.BabiManTouPos

data class BaBiToken(
    val token: String,
    val expiresIn: String,
    val timestamp: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BaBiToken
        if (token != other.token) return false
        if (expiresIn != other.expiresIn) return false
        return timestamp == other.timestamp
    }

    /**
     * Combines the three field hashes with the 31 multiplier, consistent with equals.
     */
    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + expiresIn.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "BaBiToken(token='$token', expiresIn='$expiresIn', timestamp=$timestamp)"
    }
}
