/*
 * Runs a minimal HTTP/1.1 server over sockets accepted by SocketAccepter, parsing each request by
 * hand, passing it to a RequestHandler and writing the response back on the same socket. Up to
 * maxConnections sockets are posted to mHandlerLoop at once; further sockets wait in
 * pendingSockets with a delayed timeout task on the main loop. Each finished handler posts
 * finishHandlerHttp to the main loop, which frees its slot and dispatches queued sockets. Failures
 * become HandleException values that tryResonseError writes out before closing the socket. start()
 * must run before connections arrive, because server and mHandlerLoop are lateinit.
 */
package com.dorsazo.iot

import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.Func2Task
import ashy.earl.common.task.MessageLoop
import org.json.JSONException
import reader.LineReader
import app.util.IoUtils
import app.channel.SocketAccepter
import app.util.Logger
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.util.LinkedList

class SimpleHttpServer(
    private val port: Int,
    private val maxConnections: Int,
    private val handler: RequestHandler
) {
    /**
     * method and path come from the request line, headers keep their names as sent, and body is
     * empty for anything but POST.
     */
    class HttpRequest(
        @JvmField val method: String,
        @JvmField val path: String,
        @JvmField val headers: Map<String, String>,
        @JvmField val body: String)
    /**
     * length is sent as Content-Length and bounds how many bytes are copied from body; copying
     * stops early if body ends first.
     */
    class HttpResponse(
        @JvmField val contentType: String,
        @JvmField val length: Int,
        @JvmField val body: InputStream)
    /**
     * A thrown HandleException is written as that error; any other exception becomes a 500 JSON
     * error.
     */
    fun interface RequestHandler {
        @Throws(HandleException::class, FileNotFoundException::class, JSONException::class)
        fun handle(request: HttpRequest): HttpResponse
    }
    /**
     * isJson picks between a JSON error body sent with status 200 and a plain reply whose status
     * line uses code and method.
     */
    class HandleException(
        val method: String,
        val code: Int,
        val msg: String,
        private val error: Throwable? = null,
        val isJson: Boolean = true
    ) : Exception()

    private lateinit var server: SocketAccepter
    private lateinit var mHandlerLoop: MessageLoop
    /**
     * Counts sockets posted to mHandlerLoop whose finishHandlerHttp has not yet run.
     */
    private var activeCount = 0
    /**
     * Carries the timeout error write so it runs on this loop rather than on the main loop.
     */
    private val fallbackLoop = MessageLoop.prepare("fallback-timeout")
    private val mainLoop = App.mainTask
    private val pendingSockets = LinkedList<SocketInfo>()

    fun start() {
        server = SocketAccepter("http-server", "http").apply {
            setup(port, listener)
        }
        mHandlerLoop = MessageLoop.newWithId("handler", maxConnections)
    }

    private val listener = object: SocketAccepter.SocketAccepterListener {
        override fun onStateChanged(state: Int) {
        }
        override fun onClientSocket(socket: Socket, ip: String, port: Int) {
            acceptConnection(SocketInfo(socket, ip, port))
        }
    }

    private class SocketInfo(
        val socket: Socket,
        private val host: String,
        private val port: Int
    ) {
        var timeoutTask: CancelableTask? = null
    }

    /**
     * With maxConnections = 2 and two handlers running, a third socket is queued and only its
     * timeout task is scheduled.
     */
    private fun acceptConnection(info: SocketInfo) {
        if (activeCount < maxConnections) {
            activeCount++
            mHandlerLoop.postTask(Func1Task(this::handlerHttp as (Any?) -> Any?, info.socket))
        } else {
            pendingSockets.add(info)
            info.timeoutTask = mainLoop.postTaskDelayed(Func1Task(this::didWaitHandleTimeout as (Any?) -> Any?, info),
                    300_000L)
        }
    }

    /**
     * remove returns false when finishHandlerHttp already took the socket off the queue, so a late
     * timeout writes nothing; otherwise the client gets a 502 JSON error.
     */
    private fun didWaitHandleTimeout(info: SocketInfo) {
        info.timeoutTask = null
        if (pendingSockets.remove(info)) {
            fallbackLoop.postTask(Func2Task(this::tryResonseError as (Any?, Any?) -> Any?, info.socket,
                    HandleException("", HttpURLConnection.HTTP_BAD_GATEWAY,
                    "timeout", IOException())))
        }
    }

    /**
     * Drains the queue in arrival order while slots are free, cancelling each timeout task so
     * didWaitHandleTimeout cannot also answer that socket.
     */
    private fun finishHandlerHttp() {
        activeCount--
        if (pendingSockets.isEmpty()) return
        while (activeCount < maxConnections) {
            val info = pendingSockets.poll() ?: break
            info.timeoutTask?.cancel()
            info.timeoutTask = null
            activeCount++
            mHandlerLoop.postTask(Func1Task(this::handlerHttp as (Any?) -> Any?, info.socket))
        }
    }

    private fun handlerHttp(socket: Socket) {
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            input = socket.getInputStream()
            output = socket.getOutputStream()
            val parser = LineReader(input)
            val headers: MutableMap<String, String> = HashMap()
            var contentLength: String? = null
            val titleInfo = parser.readLine()
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warnThrowable(TAG, null, "title: $titleInfo")
            // "GET /status HTTP/1.1" splits into three parts; a line with fewer than two throws,
            // which the outer catch turns into a 500.
            val titleParts = titleInfo.split(" ")
            require(titleParts.size >= 2) { "Wrong http line: $titleInfo" }
            val method = titleParts[0]
            val path = titleParts[1]
            headers.clear()
            var onlyCheckOptions = false
            while (true) {
                val line = parser.readLine()
                val trimmed = line.trim()
                // A blank line ends the header block.
                if (trimmed.isEmpty()) {
                    // OPTIONS requests get only the CORS headers below and no body is read or
                    // handler called.
                    if (method == "OPTIONS") {
                        onlyCheckOptions = true
                        break
                    }
                    contentLength = getHeaderValue(headers, "Content-Length")
                    break
                }
                val colonPos = trimmed.indexOf(':')
                // Lines without a colon are logged and skipped.
                if (colonPos == -1) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) Logger.errorThrowable(TAG, null, "wrong header: '$trimmed'")
                } else {
                    val headerName = trimmed.substring(0, colonPos).trim()
                    val headerValue = trimmed.substring(colonPos + 1).trim()
                    // A repeated header name keeps its last value.
                    headers[headerName] = headerValue
                    if (Logger.isLoggable(TAG, Log.VERBOSE)) Logger.verboseThrowable(TAG, null, "$headerName => $headerValue")
                }
            }
            if (onlyCheckOptions) {
                if (Logger.isLoggable(TAG, Log.ERROR)) Logger.errorThrowable(TAG, null, "send 200 for options request")
                output.write("HTTP/1.1 200 OK\r\n".toByteArray(Charsets.UTF_8))
                output.write("Access-Control-Allow-Origin: *\r\n".toByteArray(Charsets.UTF_8))
                output.write("Access-Control-Request-Method: POST\r\n".toByteArray(Charsets.UTF_8))
                output.write("Access-Control-Allow-Headers: Content-Type\r\n\r\n".toByteArray(Charsets.UTF_8))
            } else {
                // A missing or non-numeric Content-Length falls back to 200; a negative one is
                // rejected.
                val length = contentLength?.toIntOrNull() ?: 200
                require(length >= 0) { "Wrong content length: $length" }
                // Initial capacity is capped at 2 MiB (2,097,152 bytes) whatever the declared
                // length.
                val buffer = ByteArrayOutputStream(minOf(length, 1024 * 1024 * 2))
                if (method == "POST") {
                    val block = ByteArray(4096)
                    var totalRead = 0
                    if (Logger.isLoggable(TAG, Log.VERBOSE)) Logger.verboseThrowable(TAG, null, "========= Start read content[$length bytes] =========")
                    while (totalRead < length) {
                        // Never asks for more than what remains: a length of 10000 reads 4096,
                        // 4096, then 1808.
                        val read = input.read(block, 0, minOf(block.size, length - totalRead))
                        // End of stream before length bytes leaves the body short instead of
                        // failing.
                        if (read == -1) break
                        totalRead += read
                        buffer.write(block, 0, read)
                        if (totalRead < length) {
                            require(buffer.size() <= 1024 * 1024 * 2) { "Content too big: ${buffer.size()}" }
                        }
                    }
                    // toString() decodes with the platform default charset.
                    buffer.toString().split('\n').forEach {
                        if (Logger.isLoggable(TAG, Log.VERBOSE)) Logger.verboseThrowable(TAG, null, it)
                    }
                }
                var response: HttpResponse? = null
                try {
                    val content = buffer.toString()
                    response = this.handler.handle(HttpRequest(method, path, headers, content))
                    output.write("HTTP/1.1 200 OK\r\n".toByteArray(Charsets.UTF_8))
                    output.write(("Content-Type: ${response.contentType}\r\n").toByteArray(Charsets.UTF_8))
                    output.write("Access-Control-Allow-Origin: *\r\n".toByteArray(Charsets.UTF_8))
                    output.write("Access-Control-Request-Method: POST\r\n".toByteArray(Charsets.UTF_8))
                    output.write(("Content-Length: ${response.length}\r\n\r\n").toByteArray(Charsets.UTF_8))
                    val buf = ByteArray(4096)
                    var respLength = 0L
                    if (Logger.isLoggable(TAG, Log.VERBOSE)) Logger.verboseThrowable(TAG, null, "========= Start write content[${response.length} bytes] =========")
                    // Copies until response.length bytes are written or the body stream ends.
                    while (respLength < response.length) {
                        val read = response.body.read(buf)
                        if (read == -1) break
                        output.write(buf, 0, read)
                        respLength += read
                    }
                    output.flush()
                } catch (e: HandleException) {
                    tryResonseError(socket, e)
                } finally {
                    // Closes the handler's body stream whether the write succeeded or failed.
                    response?.body?.close()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            tryResonseError(socket, HandleException("", HttpURLConnection.HTTP_INTERNAL_ERROR, t.message ?: "", t))
        } finally {
            IoUtils.closeQuietly(input)
            IoUtils.closeQuietly(output)
            IoUtils.closeSocketQuietly(socket)
        }
        // Posted after the try so every handled socket, successful or not, releases its slot on
        // the main loop.
        mainLoop.postTask(Func0Task(this::finishHandlerHttp))
    }

    /**
     * A case-insensitive linear scan, since header names are stored as the client sent them;
     * "content-length" matches "Content-Length".
     */
    private fun getHeaderValue(headers: Map<String, String>, key: String): String?
    {
        for ((name, value) in headers) {
            if (name.equals(key, true)) {
                return value
            }
        }
        return null
    }

    /**
     * Writes the error and always closes the socket; write failures are swallowed because the
     * connection is being dropped anyway.
     */
    private fun tryResonseError(socket: Socket, e: HandleException)
    {
        if (e.isJson) {
            // For method "" and code 500 this yields {"method":"", "rst":"error", "code":500,
            // "msg":"..."}.
            val errInfo = "{\"method\":\"${e.method}\", \"rst\":\"error\", \"code\":${e.code}, \"msg\":\"${e.msg}\"}"
            var output: OutputStream? = null
            try {
                output = socket.getOutputStream()
                output.write("HTTP/1.1 200 OK\r\n".toByteArray(Charsets.UTF_8))
                output.write("Content-Type: application/json;charset=UTF-8\r\n".toByteArray(Charsets.UTF_8))
                output.write(("Content-Length: ${errInfo.length}\r\n\r\n").toByteArray(Charsets.UTF_8))
                output.write(errInfo.toByteArray(Charsets.UTF_8))
            } catch (t: Throwable) { }
            IoUtils.closeQuietly(output)
            IoUtils.closeSocketQuietly(socket)
        } else {
            var output: OutputStream? = null
            try {
                output = socket.getOutputStream()
                // The status line puts e.code as the status and e.method as the reason phrase.
                output.write("HTTP/1.1 ${e.code} ${e.method}\r\n".toByteArray(Charsets.UTF_8))
                output.write("Content-Type: text/html\r\n".toByteArray(Charsets.UTF_8))
                output.write(("Content-Length: ${e.msg.length}\r\n\r\n").toByteArray(Charsets.UTF_8))
                output.write(e.msg.toByteArray(Charsets.UTF_8))
            } catch (t: Throwable) { }
            IoUtils.closeQuietly(output)
            IoUtils.closeSocketQuietly(socket)
        }
    }

    companion object {
        private const val TAG = "http-server"
    }
}
