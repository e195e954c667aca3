// Downloader against an HTTP server on 127.0.0.1: a full download, a Range resume from <file>_tmp,
// and an md5 mismatch.
package downloader

import android.os.Looper
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.TaskTrace
import ashy.earl.downloader.data.ResourceDb
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import engine.factory.Resource
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private var http: HttpServer? = null
    /**
     * Each byte depends on its position (it * 7 % 251), so appending at the wrong offset would
     * change both the content and the md5.
     */
    private val body = ByteArray(2000) { (it * 7 % 251).toByte() }

    @After
    fun stop() {
        http?.stop(0)
    }

    /** Serves [handler] on 127.0.0.1 and returns the file's URL. */
    private fun serve(handler: (HttpExchange) -> Unit): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler writes the response, and the exchange is closed after it returns so the
        // client sees the body end.
        server.createContext("/f.bin") { ex -> handler(ex); ex.close() }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}/f.bin"
    }

    /**
     * "%02x" turns each byte, negative ones included, into two lowercase hex digits, giving the
     * 32-character form the Downloader is compared against.
     */
    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Idles the main looper until [done] counts down (at most 10 s). */
    private fun await(done: CountDownLatch) {
        val end = System.currentTimeMillis() + 10_000
        while (done.count > 0 && System.currentTimeMillis() < end) {
            // Idling the main looper 10 ms at a time runs whatever was posted to it. The short
            // real sleep gives background threads time between steps. After 10 s the assertion
            // fails with the latch still above 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertEquals("download finished", 0, done.count)
    }

    /** Runs [work] on App's db loop and hands back its result. */
    private fun <T> onDbLoop(work: () -> T): T {
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        App.dbTask.post(object : CancelableTask() {
            override fun run() {
                // Wrapping the work in a Result lets an exception thrown on the db loop be
                // rethrown on the test thread by getOrThrow below.
                result = runCatching(work)
                done.countDown()
            }
        })
        await(done)
        return result!!.getOrThrow()
    }

    /**
     * Success stores the resource. A failure ends the wait only when retry is false, so failures
     * that will be retried do not release the test early.
     */
    private class Outcome : Downloader.ListenerAdapter() {
        val done = CountDownLatch(1)
        var resource: Resource? = null
        var error: Throwable? = null

        override fun onSuccess(request: Downloader.Request, resource: Resource, tt: TaskTrace) {
            this.resource = resource
            done.countDown()
        }

        override fun onFailure(request: Downloader.Request, e: Throwable, retry: Boolean, tt: TaskTrace) {
            if (retry) return
            error = e
            done.countDown()
        }
    }

    private fun download(name: String, dir: File, url: String, md5: String): Outcome {
        // StatFs queries on dir report 1,000,000 blocks in total, free and available.
        ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000)
        val downloader = Downloader()
        // The name passed here also opens the ResourceDb that the tests read back with the same
        // name.
        downloader.configure(Downloader.Config(1, dir, name, HttpClientProvider { OkHttpClient() }))
        val outcome = Outcome()
        downloader.download(Downloader.Request(url, File(dir, "f.bin"), md5), outcome)
        await(outcome.done)
        return outcome
    }

    @Test
    fun fileDownloadsAndIsRecorded() {
        val url = serve { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
        val dir = tmp.newFolder()
        val res = download("dl-full", dir, url, md5(body)).resource!!
        val file = File(dir, "f.bin")
        assertEquals(file.path, res.path)
        assertEquals(2000L, res.size)
        assertArrayEquals(body, file.readBytes())
        assertFalse(File(dir, "f.bin_tmp").exists())
        val rows = onDbLoop { ResourceDb("dl-full").getResourcesByUrl(url) }
        // Exactly one row is stored for the URL, holding the final file's path and its 2000-byte
        // size.
        assertEquals(listOf(file.path to 2000L), rows.map { it.path to it.size })
    }

    @Test
    fun partialTmpFileResumesWithRange() {
        val ranges = ArrayList<String?>()
        val url = serve { ex ->
            ranges.add(ex.requestHeaders.getFirst("Range"))
            // The server ignores the Range it receives and always returns the second half with
            // status 206. What the test checks is the Range the client sent.
            ex.responseHeaders.add("ETag", "\"v1\"")
            ex.responseHeaders.add("Content-Range", "bytes 1000-1999/2000")
            ex.sendResponseHeaders(206, 1000)
            ex.responseBody.write(body, 1000, 1000)
        }
        val dir = tmp.newFolder()
        val partial = File(dir, "f.bin_tmp")
        // The first 1000 bytes in f.bin_tmp play an interrupted download.
        partial.writeBytes(body.copyOf(1000))
        // The saved row ties the partial file to the URL and to the server's quoted ETag, prefixed
        // with "etag-", with a full size of 2000.
        onDbLoop { ResourceDb("dl-resume").saveResource(Resource(0, url, "etag-\"v1\"", partial.path, 2000, "", "", "")) }

        val res = download("dl-resume", dir, url, md5(body)).resource!!
        // Only one request was made, and it starts at the partial file's length of 1000,
        // open-ended.
        assertEquals(listOf<String?>("bytes=1000-"), ranges)
        assertEquals(2000L, res.size)
        // The 1000 kept bytes plus the 1000 received make the whole body, which also passed the
        // md5 check.
        assertArrayEquals(body, File(res.path).readBytes())
        assertFalse(partial.exists())
    }

    @Test
    fun charsetIsTakenFromContentType() {
        val url = serve { ex ->
            ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
        val res = download("dl-charset", tmp.newFolder(), url, md5(body)).resource!!
        // "text/plain; charset=utf-8" is split into the mime type before the ';' and the charset
        // value after "charset=".
        assertEquals("text/plain" to "utf-8", res.mime to res.encoding)
    }

    @Test
    fun badMd5FailsWithMd5Mismatch() {
        val url = serve { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
        // Thirty-two zeros form a well-shaped md5 that cannot match the body. The failure must
        // arrive with retry false and as Md5MismatchException.
        val outcome = download("dl-md5", tmp.newFolder(), url, "0".repeat(32))
        assertTrue(outcome.error.toString(), outcome.error is HttpLoader.Md5MismatchException)
    }
}
