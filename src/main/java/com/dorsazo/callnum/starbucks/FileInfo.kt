/*
 * Holds metadata about a remote file (URL, etag or modify validator, Base64 DES key and IV, update
 * time and a zipped Base64 payload) and turns fetched text into plain text. decrypt returns
 * content unchanged when key or iv is empty or the text looks like JSON. Otherwise it
 * Base64-decodes the text and decrypts it with a cipher built lazily from key and iv. Any failure
 * is logged and yields null.
 */
package com.dorsazo.callnum.starbucks

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import app.util.Logger
import app.network.NetworkUtils2

@Serializable
data class FileInfo(
    val url: String = "",
    val etag: String = "",
    val modify: String = "",
    val key: String = "",
    val iv: String = "",
    val updateTime: Long = 0L,
    val zippedBase64: String = "",
) {
    companion object {
        val EMPTY = FileInfo()

        // Plain text that is empty or looks like JSON is not encrypted
        fun isJsonLike(content: String): Boolean {
            val str = content.trim()
            if (str.isEmpty()) {
                return true
            }
            // Only the first and last characters are checked, so "{abc}" counts as JSON-like while
            // "[1, 2" does not.
            if (str.startsWith("{") && str.endsWith("}")) {
                return true
            }
            return if (str.startsWith("[") && str.endsWith("]")) {
                true
            } else false
        }
    }

    /**
     * Built on the first real decrypt call, and only once key and iv are both non-empty. A
     * malformed key or IV throws here, inside decrypt's try block, so it becomes a null result.
     */
    private val cipher: Cipher by lazy {
        Cipher.getInstance("DES/CBC/PKCS5Padding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(Base64.decode(this@FileInfo.key, 0), "DES"),
                IvParameterSpec(Base64.decode(this@FileInfo.iv, 0))
            )
        }
    }

    fun describe(): String {
        val time: String = NetworkUtils2.formatTime(updateTime)
        // An empty etag falls back to the modify value, so etag "" with modify "X" gives
        // "modify-X".
        val verify: String = (if (etag.isEmpty()) "modify-$modify" else "etag-$etag")
        val desKey = "$key/$iv"
        return "{update: $time, url:$url|$verify, key:$desKey}"
    }

    fun decrypt(content: String): String? {
        return try {
            if (key.isEmpty() || iv.isEmpty()) {
                content
            } else if (isJsonLike(content)) {
                content
            } else {
                val decryptBytes = cipher.doFinal(Base64.decode(content, 0))
                String(decryptBytes, Charsets.UTF_8)
            }
        } catch (th: Throwable) {
            val msg = "decrypt error: " + th
            if (Logger.isLoggable("FileInfo", 6)) {
                Logger.errorThrowable("FileInfo", null, msg)
            }
            null
        }
    }
}
