/*
 * Fetches a remote file with conditional HTTP requests and stores its decrypted contents as
 * Deflate-compressed Base64 text in a FileInfo. fetch sends a validator only when a cached copy
 * exists, returns null on 304 or when decryption yields null, and throws IOException on any other
 * non-200 status or a missing body. compress and decompress are inverses: compress deflates at
 * best compression and Base64-encodes with flag 0, and decompress reverses that, returning null
 * for empty or undecodable input.
 */
package cache

import android.util.Base64
import com.dorsazo.callnum.starbucks.Config
import com.dorsazo.callnum.starbucks.FileInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.Inflater

object CacheCodec {
    private fun findHeader(response: Response, name: String): String? {
        for (key in response.headers.names()) {
            if (name.equals(key, ignoreCase = true)) {
                return response.header(key)
            }
        }
        return null
    }

    fun compress(string: String): String {
        val input = string.toByteArray()
        val defl = Deflater(Deflater.BEST_COMPRESSION)
        defl.setInput(input)
        defl.finish()
        val temp = ByteArray(512)
        val buffer = ByteArrayOutputStream()
        while (!defl.finished()) {
            buffer.write(temp, 0, defl.deflate(temp))
        }
        defl.end()
        return Base64.encodeToString(buffer.toByteArray(), 0)
    }

    fun decompress(base64: String): String? {
        if (base64.isEmpty()) return null
        val data = try {
            Base64.decode(base64, 0)
        } catch (x: Throwable) {
            return null
        }
        val decompresser = Inflater()
        decompresser.setInput(data)
        val temp = ByteArray(512)
        val buffer = ByteArrayOutputStream()
        while(!decompresser.finished()) {
            val c = decompresser.inflate(temp)
            // inflate returns 0 when it needs more input, so truncated data stops here instead of
            // looping forever, and the partial text is still returned.
            if (c <= 0) {
                break
            }
            buffer.write(temp, 0, c)
        }
        decompresser.end()
        return buffer.toString()
    }

    @Throws(IOException::class)
    fun OkHttpClient.fetch(config: Config, old: FileInfo): FileInfo? {
        val request = Request.Builder().url(config.url).get()
        // Validators are sent only with a cached body, since a 304 reply carries nothing to
        // rebuild from; ETag wins over Last-Modified when both exist.
        if (old.zippedBase64.isNotEmpty()) {
            if (old.etag.isNotEmpty()) {
                request.header("If-None-Match", old.etag)
            } else if (old.modify.isNotEmpty()) {
                request.header("If-Modified-Since", old.modify)
            }
        }
        val response = newCall(request.build()).execute()
        val code = response.code
        if (code == 304) {
            response.close()
            return null
        }
        if (code != 200) {
            response.close()
            throw IOException("response-$code")
        }
        val body = response.body?.string() ?: throw IOException("body is null")
        val fileInfo = FileInfo(
            config.url,
            findHeader(response, "ETag") ?: "",
            findHeader(response, "Last-Modified") ?: "",
            config.key,
            config.iv,
            System.currentTimeMillis()
        )
        // The body is decrypted with the new key and iv, then stored compressed; a null decryption
        // gives null, the same as an unchanged file.
        val raw = fileInfo.decrypt(body) ?: return null
        return fileInfo.copy(zippedBase64 = compress(raw))
    }
}
