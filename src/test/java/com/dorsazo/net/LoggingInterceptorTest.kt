/*
 * Drives LoggingInterceptor through an OkHttpClient whose next interceptor answers every call
 * itself, so no network is touched. Each call clears the captured lines, builds a fresh logger at
 * the requested level, posts the body and returns the response text. That lets a test check both
 * what was logged and that the response body still reaches the caller. The checks read entry 0 as
 * the request message and entry 1 as the response message.
 */
package com.dorsazo.net

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggingInterceptorTest {
    private val lines = ArrayList<String>()

    // The logging interceptor runs first; the second interceptor answers without any network.
    private fun call(level: LoggingInterceptor.Level, body: okhttp3.RequestBody): String {
        lines.clear()
        // The level is set on this logger before the call, so each call logs at exactly the level
        // it was handed.
        val logger = LoggingInterceptor { lines.add(it) }.apply { setRealLevel(level) }
        val answer = Interceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .header("X-Answer", "1").body("pong".toResponseBody("text/plain".toMediaType())).build()
        }
        // Application interceptors run in the order they are added. The logger therefore sees the
        // request before the answering interceptor and sees the response after it.
        val client = OkHttpClient.Builder().addInterceptor(logger).addInterceptor(answer).build()
        val request = Request.Builder().url("http://127.0.0.1/api").header("X-Ask", "1").post(body).build()
        // use closes the response. Reading string() here is what shows that logging at BODY did
        // not consume the body.
        return client.newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun levelsChooseWhatIsLogged() {
        val body = "ping".toRequestBody("text/plain".toMediaType())
        assertEquals("pong", call(LoggingInterceptor.Level.NONE, body))
        assertTrue(lines.isEmpty())

        call(LoggingInterceptor.Level.BASIC, body)
        assertEquals(2, lines.size)
        // "ping" is 4 bytes, which gives the "(4-byte body)" suffix at BASIC.
        assertEquals("--> POST http://127.0.0.1/api (4-byte body)", lines[0])
        // Only the prefix of the response line is fixed, so the rest of it is not compared.
        assertTrue(lines[1].startsWith("<-- 200 OK http://127.0.0.1/api"))
        assertFalse(lines.joinToString().contains("X-Ask"))

        call(LoggingInterceptor.Level.HEADERS, body)
        assertTrue(lines[0].contains("X-Ask: 1") && !lines[0].contains("ping"))
        assertTrue(lines[1].contains("X-Answer: 1") && !lines[1].contains("pong"))

        // BODY logs both bodies and still leaves the response body to the caller.
        assertEquals("pong", call(LoggingInterceptor.Level.BODY, body))
        assertTrue(lines[0].contains("ping") && lines[1].contains("pong"))
    }

    @Test
    fun markedPartIsLoggedBySizeOnly() {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("name", "box")
            .addPart(LoggingInterceptor.markPart(
                MultipartBody.Part.createFormData("file", "a.bin", "SECRET".toRequestBody()), false))
            .build()
        call(LoggingInterceptor.Level.BODY, body)
        assertTrue(lines[0].contains("box"))
        assertFalse(lines[0].contains("SECRET"))
        assertTrue(lines[0].contains("(6-byte body omitted)"))
    }
}
