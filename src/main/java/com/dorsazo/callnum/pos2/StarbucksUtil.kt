/*
 * Packs text for storage as Base64 of deflated UTF-8 and unpacks it again, and downloads a config
 * URL into a FileInfo record. downloadContent sends a conditional GET built from the cached
 * record's ETag or Last-Modified value and returns null on 304. On 200 it stores the body through
 * compresses, together with the new validators, the config's key and iv, and the current time.
 * decompresses reverses compresses for a stored zippedBase64 value.
 */
package com.dorsazo.callnum.pos2

import android.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

object StarbucksUtil {
    // Header lookup that ignores the case of the header name
    private fun Response.getHeaderIgnoreCase(name: String): String? {
        // Scans every header name, so a server that sends "etag" still matches a lookup for
        // "ETag"; the first matching name wins.
        for (n in headers.names()) {
            if (name.equals(n, true)) {
                return this.header(n)
            }
        }
        return null
    }

    // Deflates the UTF-8 bytes of the text and returns them Base64 encoded
    fun compresses(string: String): String {
        val input = string.toByteArray(Charsets.UTF_8)
        // BEST_COMPRESSION favours size over speed; the whole input is given at once and finish()
        // marks its end, so the loop below drains output until finished() is true.
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(input)
        deflater.finish()
        val outputStream = ByteArrayOutputStream()
        val buf = ByteArray(512)
        while (deflater.finished() == false) {
            val n = deflater.deflate(buf)
            outputStream.write(buf, 0, n)
        }
        // end() releases the deflater's native memory; the instance is not reused afterwards.
        deflater.end()
        // Base64.DEFAULT inserts line breaks into long output, and the Base64.DEFAULT decoding in
        // decompresses accepts them.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }

    @Throws(DataFormatException::class)
    fun decompresses(base64: String): String? {
        // Empty or undecodable Base64 gives null rather than an exception; only malformed deflate
        // data throws DataFormatException.
        if (base64.isEmpty()) {
            return null
        }
        val input = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (any: Throwable) {
            return null
        }
        val inflater = Inflater()
        inflater.setInput(input)
        val outputStream = ByteArrayOutputStream()
        val buf = ByteArray(512)
        while (inflater.finished() == false) {
            val n = inflater.inflate(buf)
            // inflate returns 0 when it needs more input or a dictionary; all input is already
            // given, so the loop stops here instead of spinning and keeps whatever was inflated.
            if (n <= 0) {
                break
            }
            outputStream.write(buf, 0, n)
        }
        inflater.end()
        // Decodes with the platform default charset, which on Android is UTF-8, matching the
        // encoding in compresses.
        return outputStream.toString()
    }

    // Returns null when the server reports the content as not modified
    fun OkHttpClient.downloadContent(
        config: Config,
        old: FileInfo
    ): FileInfo? {
        var rx = Request.Builder().url(config.url).get()
        // Validators are sent only when cached content exists, so an empty cache always gets a
        // full 200; an ETag takes precedence over Last-Modified.
        if (old.zippedBase64.isNotEmpty()) {
            if (old.etag.isNotEmpty()) {
                rx = rx.header("If-None-Match", old.etag)
            } else if (old.modify.isNotEmpty()) {
                rx = rx.header("If-Modified-Since", old.modify)
            }
        }
        val request = rx.build()
        val call = newCall(request)
        val response = call.execute()
        when (response.code) {
            304 -> {
                response.close()
                return null
            }
            200 -> {
                // string() reads the whole body and closes the response; a null body falls through
                // to the IOException below.
                response.body?.string()?.also {
                    val newEtag = response.getHeaderIgnoreCase("ETag") ?: ""
                    val lastModified = response.getHeaderIgnoreCase("Last-Modified") ?: ""
                    val zipped = compresses(it)
                    return FileInfo(
                        url = config.url,
                        etag = newEtag,
                        modify = lastModified,
                        key = config.key,
                        iv = config.iv,
                        updateTime = System.currentTimeMillis(),
                        zippedBase64 = zipped
                    )
                }
                throw IOException("body is null")
            }
            else -> {
                response.close()
                throw IOException("response-${response.code}")
            }
        }
    }
}
