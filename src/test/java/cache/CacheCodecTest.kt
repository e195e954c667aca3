/*
 * Checks the cache codec in two ways: text survives compress and decompress, and a fetch against
 * an in-process JDK HttpServer on a loopback port the OS picks. The server's handler records every
 * If-None-Match header in seenEtags and answers from the mutable status field. It sends a 200 with
 * ETag "v1" and a small JSON body, a bodiless 304 when the request already names that ETag, or the
 * forced status otherwise. The server starts in init, before any test reads config, because config
 * takes the bound port; stop shuts it down after every test.
 */
package cache

import cache.CacheCodec.fetch
import com.dorsazo.callnum.starbucks.Config
import com.dorsazo.callnum.starbucks.FileInfo
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CacheCodecTest {
    /**
     * Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val client = OkHttpClient()
    /**
     * A null entry stands for an unconditional request, so the list shows the order of plain and
     * conditional fetches.
     */
    private val seenEtags = ArrayList<String?>()
    /**
     * The handler reads this on every request; a test sets another code to force that code on
     * every response, which skips the 304 rule.
     */
    private var status = 200

    init {
        // Serves one price file with ETag "v1"; a request naming that ETag gets 304.
        server.createContext("/price") { ex ->
            val etag = ex.requestHeaders.getFirst("If-None-Match")
            seenEtags.add(etag)
            // A matching ETag becomes 304 only while the server is in 200 mode; with status 500,
            // even a conditional request gets 500.
            val code = if (status == 200 && etag == "\"v1\"") 304 else status
            if (code == 200) {
                val body = "{\"price\":12}".toByteArray()
                ex.responseHeaders.add("ETag", "\"v1\"")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            } else {
                // A length of -1 sends no body, since 304 and error replies carry none here; close
                // ends the exchange because no body stream was written.
                ex.sendResponseHeaders(code, -1)
                ex.close()
            }
        }
        server.start()
    }

    @After
    fun stop() {
        server.stop(0)
    }

    /**
     * A getter, so every read builds a fresh Config that points at the port the server actually
     * bound.
     */
    private val config get() = Config(updateGap = 60, url = "http://127.0.0.1:${server.address.port}/price")

    @Test
    fun compressedTextComesBack() {
        val text = "hello ".repeat(50)
        // Fifty repeats make the text highly redundant, so the round trip runs through real
        // compression rather than a trivial input.
        val zipped = CacheCodec.compress(text)
        assertEquals(text, CacheCodec.decompress(zipped))
        // Empty input gives null, not empty text.
        assertNull(CacheCodec.decompress(""))
    }

    @Test
    fun fetchKeepsEtagAndAsksConditionallyNextTime() {
        // The FileInfo holds no ETag, so this request is unconditional and seenEtags gets null.
        val fresh = client.fetch(config, FileInfo(config.url))!!
        assertEquals("\"v1\"", fresh.etag)
        // The body comes back compressed and Base64-encoded, so it has to go through decompress
        // before the comparison.
        assertEquals("{\"price\":12}", CacheCodec.decompress(fresh.zippedBase64))
        // Passing the previous result sends its ETag; the server answers 304, and fetch returns
        // null to mean nothing changed.
        assertNull(client.fetch(config, fresh))
        assertEquals(listOf(null, "\"v1\""), seenEtags)
    }

    @Test(expected = IOException::class)
    fun serverErrorIsIOException() {
        status = 500
        // A 500 must surface as IOException, because a null result would read as "unchanged".
        client.fetch(config, FileInfo(config.url))
    }
}
