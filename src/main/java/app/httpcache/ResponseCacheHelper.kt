/*
 * Downloads a remote resource with OkHttp and keeps its decrypted body as Deflate-compressed
 * Base64 text inside a FileInfo. fetch sends the stored ETag or Last-Modified value as a
 * conditional header when a cached copy exists, so an unchanged resource costs only a 304 reply.
 * fetch returns null on 304 or when decryption yields null, and throws IOException for any other
 * non-200 code or a missing body. decompress reverses the compress steps.
 */
package app.httpcache

import android.util.Base64
import com.dorsazo.callnum.starbucks.FileInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.Inflater

object ResponseCacheHelper {
    /**
     * Header names are compared case-insensitively, and the value under the first matching name is
     * returned.
     */
    private fun getHeader(response: Response, key: String): String? {
        response.headers.names().forEach {
            if (key.equals(it, true)) {
                return response.header(it)
            }
        }
        return null
    }

    fun compress(string: String): String {
        val input = string.toByteArray(Charsets.UTF_8)
        val compressor = Deflater(Deflater.BEST_COMPRESSION)
        compressor.setInput(input)
        compressor.finish()
        val bos = ByteArrayOutputStream()
        val buffer = ByteArray(512)
        // finished() turns true only after finish() has been called and all output drained, so the
        // loop collects the whole stream 512 bytes at a time.
        while (!compressor.finished()) {
            val count = compressor.deflate(buffer)
            bos.write(buffer, 0, count)
        }
        compressor.end()
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Returns null for empty input or for text that Base64 cannot decode.
     */
    fun decompress(base64: String): String? {
        if (base64.isEmpty())
            return null
        val bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (t: Throwable) {
            return null
        }
        val decompresser = Inflater()
        decompresser.setInput(bytes)
        val bos = ByteArrayOutputStream()
        val buffer = ByteArray(512)
        while (!decompresser.finished()) {
            val count = decompresser.inflate(buffer)
            // With all input set up front, a zero count means the inflater needs input or a
            // dictionary it will never get, so the loop stops instead of spinning.
            if (count <= 0)
                break
            bos.write(buffer, 0, count)
        }
        decompresser.end()
        return bos.toString()
    }

    @Throws(IOException::class)
    fun OkHttpClient.fetch(config: PolicyConfig, old: FileInfo): FileInfo? {
        val requestBuilder = Request.Builder().url(config.url).get()
        // Conditional request only when a cached copy is already stored
        if (old.zippedBase64.isNotEmpty()) {
            // ETag wins over Last-Modified; only one validator is sent.
            if (old.etag.isNotEmpty()) {
                requestBuilder.header("If-None-Match", old.etag)
            } else if (old.modify.isNotEmpty()) {
                requestBuilder.header("If-Modified-Since", old.modify)
            }
        }

        val response = newCall(requestBuilder.build()).execute()
        val code = response.code
        if (code == 304) {
            response.close()
            return null
        }
        if (code != 200) {
            response.close()
            throw IOException("response-$code")
        }
        val body = response.body?.string()
        if (body != null) {
            return FileInfo(
                url = config.url,
                etag = getHeader(response, "ETag").orEmpty(),
                modify = getHeader(response, "Last-Modified").orEmpty(),
                key = config.key,
                iv = config.iv,
                updateTime = System.currentTimeMillis()
            ).let {
                // The return inside the inline let leaves fetch itself, so a null from decrypt
                // makes fetch return null.
                it.copy(zippedBase64 = compress(it.decrypt(body) ?: return null))
            }
        }
        throw IOException("body is null")
    }
}
