// Test: ApiRequest.makeRequest retries a failing request on the retry ladder (10 tries 5 s apart,
// then 1 min apart; a server error moves it straight to 1 min) and hands the result to the caller.
package com.dorsazo.net

import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric runs the main Looper on a paused clock, so SystemClock.uptimeMillis in the tries
 * moves only when the test idles the looper.
 */
@RunWith(RobolectricTestRunner::class)
class ApiRequestRetryTest {
    /** Fails with the given error the first `failures` times, then answers "ok". */
    private class Flaky(private val failures: Int, private val error: () -> NetCoreException) : ApiRequest("flaky") {
        /**
         * Holds one uptime stamp per try, and its size is the try count. With failures = 11, tries
         * 1 to 11 throw and the 12th returns "ok", which leaves 12 stamps and 11 gaps.
         */
        val attempts = ArrayList<Long>()

        override fun requestApi(engine: NetCore): Any? {
            // Tries run on the api loop rather than the test thread, so the add takes the list's
            // lock.
            synchronized(attempts) { attempts.add(SystemClock.uptimeMillis()) }
            if (attempts.size <= failures) throw error()
            return "ok"
        }
    }

    /** Runs the main loop on Robolectric's clock, 100 ms a step, until the result arrives. */
    private fun run(request: Flaky): Any? {
        var result: Any? = null
        // Stores whichever of the result or the error is non-null, so the loop below stops on
        // either outcome.
        request.makeRequest(apirequest.ResultCallback<Any, NetCoreException> { r, e -> result = r ?: e })
        // The wall-clock cap bounds the test, not the ladder. The ladder's 110 virtual seconds (10
        // × 5 + 60) take 1100 steps of 100 ms each, about 2.2 s of 2 ms sleeps.
        val end = System.currentTimeMillis() + 30000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // This gives the api-loop thread real time to make a try before the virtual clock
            // moves on.
            Thread.sleep(2)
        }
        return result
    }

    /** The clock also moves while a try runs on the api loop, so a gap may run up to 2 s over. */
    private fun assertGaps(expectedSeconds: List<Long>, times: List<Long>) {
        // Integer division floors each gap, so 5 990 ms counts as 5 s.
        val gaps = times.zipWithNext { a, b -> (b - a) / 1000 }
        assertEquals(expectedSeconds.size, gaps.size)
        expectedSeconds.zip(gaps).forEach { (e, g) -> assertTrue("gaps $gaps", g in e..e + 2) }
    }

    @Test
    fun networkErrorsClimbTheLadder() {
        val request = Flaky(11) { NetCoreException(4, 0, "timeout") }
        assertEquals("ok", run(request))
        // The 11 failures give 11 gaps: ten 5 s waits, then a 60 s wait after the 11th failure.
        assertGaps(List(10) { 5L } + 60L, request.attempts)
    }

    @Test
    fun serverErrorWaitsAMinute() {
        // A single type-5 failure skips the 5 s steps, so only one 60 s gap is expected.
        val request = Flaky(1) { NetCoreException(5, 503, "busy") }
        assertEquals("ok", run(request))
        assertGaps(listOf(60L), request.attempts)
    }
}
