/*
 * Describes one downloaded file: its URL, ETag or modify stamp, update time, zipped Base64 body
 * and optional DES key and IV. decrypt returns the text unchanged when no key or IV is set, or
 * when the text already looks like JSON. Otherwise it Base64-decodes the text and runs it through
 * a lazily built DES/CBC cipher, returning null on any failure.
 */
package com.dorsazo.callnum.pos2

import android.util.Base64
import app.util.Logger
import app.network.NetworkUtils2
import kotlinx.serialization.Serializable
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Serializable
data class FileInfo(
        val url: String = "", val etag: String = "", val modify: String = "",
        val key: String = "", val iv: String = "",
        val updateTime: Long = 0, val zippedBase64: String = ""
) {
    companion object {
        val EMPTY = FileInfo()

        // Empty content or plain JSON objects/arrays are not encrypted.
        fun isNonCrypt(content: String): Boolean {
            val temp = content.trim()
            if (temp.isEmpty()) return true
            if (temp.startsWith("{") && temp.endsWith("}")) return true
            if (temp.startsWith("[") && temp.endsWith("]")) return true
            return false
        }
    }

    /**
     * Built on first use from the Base64 key and IV, so a malformed key or IV only fails inside
     * decrypt, where the exception is caught.
     */
    private val mDecrypt: Cipher by lazy {
        val tool = Cipher.getInstance("DES/CBC/PKCS5Padding")
        tool.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "DES"),
                IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)))
        tool
    }

    fun debug(): String {
        val timeinfo = NetworkUtils2.formatTime(updateTime)
        // Shows the ETag when present and otherwise falls back to the modify stamp.
        val version = if (etag.isEmpty()) "modify-${modify}" else "etag-${etag}"
        val keysec = "${key}/${iv}"
        return "{update: ${timeinfo}, url:${url}|${version}, key:${keysec}}"
    }

    fun decrypt(content: String): String? {
        try {
            if (key.isEmpty() || iv.isEmpty()) return content
            if (isNonCrypt(content)) return content
            return String(mDecrypt.doFinal(Base64.decode(content, Base64.DEFAULT)))
        } catch (e: Throwable) {
            val message = "decrypt error: $e"
            if (Logger.isLoggable("FileInfo", 6)) {
                Logger.error("FileInfo", null, message)
            }
        }
        return null
    }
}
