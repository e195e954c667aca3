/*
 * Checks that ValueCache runs one loader at a time. A caller arriving during a load waits for that
 * load's value. A waiter whose timeout ends first gets null, while the load still completes and
 * its value is kept.
 */
package app.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ValueCacheTest {
    @Test
    fun secondCallerWaitsForFirstLoad() {
        val cache = ValueCache<String>()
        val loads = AtomicInteger()
        val loading = CountDownLatch(1)
        var first: String? = null
        val t = Thread {
            first = cache.get(5000) { loads.incrementAndGet(); loading.countDown(); Thread.sleep(300); "v" }
        }
        t.start()
        // The latch ensures the first load is under way, and its 300 ms sleep keeps it running
        // while the second get arrives.
        loading.await(5, TimeUnit.SECONDS)
        val second = cache.get(5000) { loads.incrementAndGet(); "other" }
        t.join()
        assertEquals("v", first)
        assertEquals("v", second)
        assertEquals(1, loads.get())
    }

    @Test
    fun waiterGetsNullAfterTimeout() {
        val cache = ValueCache<String>()
        val loading = CountDownLatch(1)
        val release = CountDownLatch(1)
        val t = Thread { cache.get(5000) { loading.countDown(); release.await(); "late" } }
        t.start()
        loading.await(5, TimeUnit.SECONDS)
        // The first loader is held on release, so this 100 ms wait ends before any value exists.
        assertNull(cache.get(100) { "other" })
        release.countDown()
        t.join()
        assertEquals("late", cache.getValue())
    }
}
