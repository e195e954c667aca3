/*
 * Compares version strings by splitting them into runs of letters and digits. Digit runs that fit
 * a Long are compared numerically, and the rest are compared as text. Missing trailing parts count
 * as 0, so "1.2" equals "1.2.0". of() hands out shared instances from a concurrent cache.
 */
package app.network

import java.util.concurrent.ConcurrentHashMap

class Version(private val v: String): Comparable<Version> {

    companion object {
        private val ZERO = Version("")
        private val cache = ConcurrentHashMap<String, Version>()

        fun of(value: String): Version {
            return cache[value] ?: with(Version(value)) {
                // putIfAbsent keeps whichever instance was stored first, so racing callers get the
                // same object.
                cache.putIfAbsent(value, this)?: this
            }
        }

        private fun matchToValue(match: MatchResult): Any {
            return with(match.value) {
                toLongOrNull() ?: this
            }
        }
    }

    private val parts = Regex("([a-zA-Z]+|\\d+)").findAll(v).map {
        matchToValue(it)
    }.toList()

    override fun compareTo(other: Version): Int {
        val thisParts = parts
        val otherParts = other.parts
        val length = maxOf(thisParts.size, otherParts.size)

        for (i in 0 until length) {
            // An absent part acts as 0L. When one side has text where the other has a number, the
            // text side is greater, so "1.2a" is greater than "1.2.1".
            val thisPart = if (i in thisParts.indices) thisParts[i] else 0L
            val otherPart = if (i in otherParts.indices) otherParts[i] else 0L
            if (thisPart is Long && otherPart is Long) {
                val result = thisPart.compareTo(otherPart)
                if (result != 0) return result
            } else if (thisPart is String && otherPart is String) {
                val result = thisPart.compareTo(otherPart)
                if (result != 0) return result
            } else {
                // 一个是数字一个是字符串的情况 数字总是小于字符串
                return if (thisPart is Long) -1 else 1
            }
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Version) {
            compareTo(other) == 0
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        // Trailing zeros are dropped so versions that compare equal, like "1.2" and "1.2.0", hash
        // alike.
        return parts.dropLastWhile { it == 0L }.hashCode()
    }

}
