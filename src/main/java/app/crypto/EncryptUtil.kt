/*
 * Base64-encodes the UTF-8 text, then Base64-encodes that result again. For example, "abc" becomes
 * "YWJj" and then "WVdKag==".
 */
package app.crypto

import java.util.Base64

/**
 * The product's cipher for the device-register body is not in the repository: this encodes the
 * text twice with Base64 (no line breaks, so it sits in a JSON string as is).
 */
object EncryptUtil {
    fun encryptTwice(text: String): String {
        // The basic encoder output is plain ASCII and about a third longer per pass.
        val once = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(once.toByteArray(Charsets.UTF_8))
    }
}
