/*
 * HTTP interceptor that logs each call's request and response at the chosen level and times the
 * rest of the chain. intercept builds one message for the request, passes the call on, then builds
 * a second message for the response or logs the failure and rethrows it. Request bodies are
 * rendered by bodyText, which walks multipart parts recursively and prints wrapped parts by size
 * only. markPart wraps a part's body in UnloggedBody; bodyText recognizes that type later. The
 * level is read once per call, so a change made in the middle of a call takes effect on the next
 * one.
 */
package com.dorsazo.net

import app.util.Logger
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import java.util.concurrent.TimeUnit

/**
 * The project's HTTP logging interceptor (also called HttpLoggingInterceptor and HttpLogger):
 * NONE logs nothing, BASIC the request and response lines, HEADERS adds the headers, BODY adds the
 * bodies. Multipart parts marked with markPart(part, false) are logged by size only.
 */
class LoggingInterceptor @JvmOverloads constructor(private val sink: Sink = Sink.DEFAULT) : Interceptor {

    enum class Level { NONE, BASIC, HEADERS, BODY }

    /** Receives each log message. */
    fun interface Sink {
        fun log(message: String)

        companion object {
            // Passes each message to Logger under the tag netcore, only when Logger.isLoggable
            // allows that tag at level 3.
            @JvmField
            val DEFAULT: Sink = Sink { message ->
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, message)
            }
        }
    }

    /**
     * Volatile so a level set on one thread is seen by calls running on others.
     */
    @Volatile
    var level: Level = Level.NONE

    fun setRealLevel(level: Level) {
        this.level = level
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Read once so the request and the response of one call are logged at the same level.
        val level = this.level
        val request = chain.request()
        // NONE passes the call straight on, with no timing and no log.
        if (level == Level.NONE) {
            return chain.proceed(request)
        }
        val body = request.body
        val sb = StringBuilder("--> ").append(request.method).append(' ').append(request.url)
        // BASIC shows only the size; contentLength is -1 when the body's length is unknown.
        if (body != null && level == Level.BASIC) sb.append(" (").append(body.contentLength()).append("-byte body)")
        // Enum order NONE < BASIC < HEADERS < BODY, so this holds for HEADERS and BODY.
        if (level >= Level.HEADERS) {
            sb.append('\n').append(request.headers.toString().trimEnd())
            if (body != null && level == Level.BODY) sb.append('\n').append(bodyText(body))
            sb.append("\n--> END ").append(request.method)
        }
        sink.log(sb.toString())

        // Timing covers everything after this interceptor, up to the returned response.
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // The failure is logged and the same exception rethrown, so callers see it unchanged.
            sink.log("<-- HTTP FAILED: $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        val rsb = StringBuilder("<-- ").append(response.code)
        if (response.message.isNotEmpty()) rsb.append(' ').append(response.message)
        rsb.append(' ').append(response.request.url).append(" (").append(tookMs).append("ms)")
        if (level >= Level.HEADERS) {
            rsb.append('\n').append(response.headers.toString().trimEnd())
            if (level == Level.BODY) {
                // peekBody leaves the body for the caller to read.
                rsb.append('\n').append(response.peekBody(Long.MAX_VALUE).string())
            }
            rsb.append("\n<-- END HTTP")
        }
        sink.log(rsb.toString())
        return response
    }

    /**
     * Multipart bodies print every part between boundary lines and recurse into each part's body;
     * other bodies are written into a memory buffer and decoded as UTF-8.
     */
    private fun bodyText(body: RequestBody): String {
        if (body is MultipartBody) {
            val sb = StringBuilder()
            for (part in body.parts) {
                sb.append("--").append(body.boundary).append('\n')
                part.headers?.let { sb.append(it.toString().trimEnd()).append('\n') }
                sb.append(bodyText(part.body)).append('\n')
            }
            return sb.append("--").append(body.boundary).append("--").toString()
        }
        // Wrapped parts print only their length, which is -1 when unknown.
        if (body is UnloggedBody) {
            return "(${body.contentLength()}-byte body omitted)"
        }
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }

    /** A part body that is logged by size only. */
    private class UnloggedBody(private val delegate: RequestBody) : RequestBody() {
        /**
         * Every call is delegated, so the part still sends exactly the wrapped body; only the type
         * differs, and bodyText checks that type.
         */
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        override fun writeTo(sink: BufferedSink) = delegate.writeTo(sink)
    }

    companion object {
        /** Returns the part itself when its body may be logged, else a copy logged by size only. */
        @JvmStatic
        fun markPart(part: MultipartBody.Part, log: Boolean): MultipartBody.Part {
            // An already wrapped part comes back as is, so marking twice never nests wrappers.
            if (log || part.body is UnloggedBody) return part
            // The headers are kept; the result is a new part, so callers must send the returned
            // one.
            return MultipartBody.Part.create(part.headers, UnloggedBody(part.body))
        }
    }
}
