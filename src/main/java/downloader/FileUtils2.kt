/*
 * File helpers used by the loader: the MD5 hex digest of a file's contents and the short tail of a
 * string.
 */
package downloader

import android.text.TextUtils
import app.util.IoUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Reads the file in 4 KB chunks and returns a 32-character lowercase hex digest, or null when
 * opening or reading fails.
 */
val File.md5: String?
	get() {
		val algorithm = "MD5"
		val instance: MessageDigest?
		instance = MessageDigest.getInstance(algorithm)
		instance.reset()
		var fis: FileInputStream? = null
		return try {
			fis = FileInputStream(this.path)
			val buff = ByteArray(1024 * 4)
			while (true) {
				val read = fis.read(buff)
				if (read <= 0) break
				instance.update(buff, 0, read)
			}
			toHex(instance.digest())
		} catch (e: IOException) {
			null
		} finally {
			IoUtils.closeQuietly(fis)
		}
	}

/**
 * Gives the last 20 characters, or the whole string when it is shorter; an empty string stays
 * empty.
 */
val String.tail: String
	get() {
		if (TextUtils.isEmpty(this)) {
			return ""
		}
		val i = Math.max(0, length - 20)
		return substring(i, length)
	}

private fun toHex(bytes: ByteArray): String {
	val buff = StringBuilder()
	for (b in bytes) {
		// Masking with 0xFF keeps negative bytes positive, and a single digit gets a leading zero
		// so every byte gives two characters, e.g. 0x0A gives "0a".
		val hex = Integer.toHexString(b.toInt() and 0xFF)
		if (hex.length == 1) {
			buff.append('0')
		}
		buff.append(hex)
	}
	return buff.toString()
}
