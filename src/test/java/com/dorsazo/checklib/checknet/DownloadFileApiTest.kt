// The speed check DownloadFileApi, run through makeRequest against an HTTP server on 127.0.0.1.
package com.dorsazo.checklib.checknet

import android.os.Looper
import apirequest.ResultCallback
import ashy.earl.common.app.App
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DownloadFileApiTest {
    private var http: HttpServer? = null

    @After
    fun stop() {
        // Stops the server immediately, with no grace period.
        http?.stop(0)
    }

    @Test
    fun countsTheBytesDownloaded() {
        // The size of this 300,000-byte body is what the result must report.
        val body = ByteArray(300_000) { it.toByte() }
        // Binds to loopback on a free port (port 0) with the default backlog.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The last segment of the path names the file the download leaves in cacheDir.
        server.createContext("/apk/MstarUpgrade.bin") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        http = server

        val done = CountDownLatch(1)
        // got holds either the byte count or the NetCoreException, whichever the callback
        // receives.
        var got: Any? = null
        // NO_RETRY allows a single attempt, so a failure shows up as the exception in got.
        DownloadFileApi("http://127.0.0.1:${server.address.port}/apk/MstarUpgrade.bin")
            .makeRequest(ResultCallback<Any, NetCoreException> { r, e -> got = r ?: e; done.countDown() },
                App.apiTask, ApiRequest.NO_RETRY)
        val end = System.currentTimeMillis() + 10_000
        // Advances the main looper in 10 ms steps so the callbacks posted to it run, for up to 10
        // s.
        while (done.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // The result is the number of bytes downloaded, as a Long.
        assertEquals(300_000L, got)
        // The file on disk has the same 300,000 bytes as the body that was served.
        assertEquals(300_000L, File(App.requireContext().cacheDir, "MstarUpgrade.bin").length())
    }
}
