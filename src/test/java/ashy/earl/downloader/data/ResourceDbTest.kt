/*
 * Checks ResourceDb against the thread rule it enforces: calls succeed on App's db loop and throw
 * IllegalAccessError from any other thread. onDbLoop posts the work there and pumps the
 * main-looper clock while waiting up to 10 s. It then returns the result or rethrows the error, so
 * every database call in the first test runs where the db requires.
 */
package ashy.earl.downloader.data

import android.os.Looper
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import engine.factory.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ResourceDbTest {
    /** Runs [work] on App's db loop and hands back its result (or rethrows its error). */
    private fun <T> onDbLoop(work: () -> T): T {
        val done = CountDownLatch(1)
        // Written on the db loop and read after the latch; if the 10 s wait times out, result is
        // still null and the !! throws.
        var result: Result<T>? = null
        App.dbTask.post(object : CancelableTask() {
            override fun run() {
                result = runCatching(work)
                done.countDown()
            }
        })
        val end = System.currentTimeMillis() + 10_000
        while (done.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    @Test
    fun savedResourceIsFoundByUrlOnDbLoop() {
        val db = ResourceDb("res-test")
        val saved = onDbLoop { db.saveResource(Resource(0, "http://h/a.zip", "e1", "/f/a.zip", 10, "m", "application/zip", "")) }
        // The id 0 passed in is replaced, and the first saved row gets 1.
        assertEquals(1L, saved.id)
        onDbLoop { db.saveResource(Resource(0, "http://h/b.png", "", "/f/b.png", 3, "", "image/png", "")) }
        val found = onDbLoop { db.getResourcesByUrl("http://h/a.zip") }
        assertEquals(listOf(saved), found)
        // deleteResources returns the count removed, here the one resource found.
        assertEquals(1, onDbLoop { db.deleteResources(found) })
        assertEquals(listOf("http://h/b.png"), onDbLoop { db.getAllResources().map { it.url } })
    }

    @Test
    fun otherThreadIsRefused() {
        val db = ResourceDb("res-test")
        // Called on the test thread rather than the db loop, so the call is refused.
        assertTrue(runCatching { db.getAllResources() }.exceptionOrNull() is IllegalAccessError)
    }
}
