// Test: SimpleHttpServer answers HTTP on 127.0.0.1 with the handler's response, a HandleException as a JSON error (or a plain HTTP status), and OPTIONS with CORS.
package com.dorsazo.iot

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SimpleHttpServerTest {
    /**
     * Runs block on a worker thread and idles the main looper in 10 ms steps while it waits, so
     * work posted to the main thread can run. After 10 s it stops idling; future.get() then
     * blocks, and it rethrows any exception from block wrapped in ExecutionException.
     */
    private fun <T> call(block: () -> T): T {
        val future = Executors.newSingleThreadExecutor().submit(Callable { block() })
        val end = System.currentTimeMillis() + 10000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return future.get()
    }

    /**
     * Returns the status, the body and the Access-Control-Allow-Origin header. For statuses of 400
     * and above the body is read from errorStream, because HttpURLConnection throws when
     * inputStream is read for them.
     */
    private fun request(port: Int, method: String, path: String, body: String?): Triple<Int, String, String?> = call {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        Triple(code, text, conn.getHeaderField("Access-Control-Allow-Origin"))
    }

    @Test
    fun answersHandlerResultErrorsAndOptions() {
        // Gets a free port number by binding port 0 and closing the socket right away.
        val port = ServerSocket(0).use { it.localPort }
        // The handler routes by path. /echo answers "method:body" as text/plain, /bad throws a
        // JSON HandleException, and every other path throws a non-JSON 403.
        val server = SimpleHttpServer(port, 2) { req ->
            when (req.path) {
                "/echo" -> {
                    val out = "${req.method}:${req.body}".toByteArray()
                    SimpleHttpServer.HttpResponse("text/plain", out.size, ByteArrayInputStream(out))
                }
                "/bad" -> throw SimpleHttpServer.HandleException("register", 503, "mac is required!")
                else -> throw SimpleHttpServer.HandleException("Forbidden", 403, "no", isJson = false)
            }
        }
        server.start()
        // Retries for up to 10 s, with runCatching swallowing connection failures, because the
        // server may not be listening yet when start() returns.
        var echo: Triple<Int, String, String?>? = null
        val end = System.currentTimeMillis() + 10000
        while (echo == null && System.currentTimeMillis() < end) {
            echo = runCatching { request(port, "POST", "/echo", "{\"a\":1}") }.getOrNull()
        }
        // Even an ordinary handler response is expected to carry the CORS header "*".
        assertEquals(Triple(200, "POST:{\"a\":1}", "*"), echo)
        val bad = request(port, "POST", "/bad", "{}")
        // A JSON HandleException still comes back as HTTP 200, with code 503 and the message
        // inside the body. Only isJson = false produces a real 403 status.
        assertEquals(200, bad.first)
        assertTrue(bad.second, bad.second.contains("\"code\":503") && bad.second.contains("mac is required!"))
        assertEquals(403, request(port, "GET", "/x", null).first)
        // OPTIONS is answered with 200, an empty body and the CORS header, without going through
        // the handler's routing.
        assertEquals(Triple(200, "", "*"), request(port, "OPTIONS", "/echo", null))
        // The OPTIONS reply ends its headers with the blank line, so a client reading to the end sees a whole reply.
        val reply = call {
            // A raw socket shows the exact bytes that HttpURLConnection would hide. readBytes
            // keeps reading until the server closes the connection.
            Socket("127.0.0.1", port).use { s ->
                s.getOutputStream().write("OPTIONS /echo HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
                s.getInputStream().readBytes().toString(Charsets.UTF_8)
            }
        }
        // A reply that ends in "\r\n\r\n" has a finished header block and nothing after the blank
        // line.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("\r\n\r\n"))
    }
}
