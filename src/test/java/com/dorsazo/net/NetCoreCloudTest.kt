// Test: a JSON-RPC call through NetCore (on RemoteNetCore and the companion app's stand-in) to the
// cloud stand-in, with failover off a failing node and a token refresh on 415; and ApiRequest's
// makeRequest handing the result and a NetCoreException back on the caller's loop.
package com.dorsazo.net

import android.os.Looper
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NetCoreCloudTest {
    /**
     * The cloud answers get_store with an ok reply and get_secret with an error reply carrying
     * error_code 403. The node URLs take their port from cloud.port.
     */
    private val cloud = StandInCloud(0, mapOf(
        "get_store" to "{\"rst\":\"ok\",\"data\":[{\"store_id\":7}]}",
        "get_secret" to "{\"rst\":\"error\",\"error_code\":403,\"error_msg\":\"denied\"}"
    ))

    /**
     * Stops the server after each test so it does not outlive the test.
     */
    @After
    fun stopCloud() = cloud.stop()

    /** Idles the main looper for a time until done, as the program's main loop would run. */
    private fun await(done: CountDownLatch) {
        val end = System.currentTimeMillis() + 20000
        // A 20 s wall-clock cap: 10 ms idle steps run the main looper's posted work, and the 5 ms
        // sleeps let worker threads progress. The assert below fails the test if the latch never
        // reaches zero.
        while (done.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertEquals(0, done.count)
    }

    @Test
    fun callFailsOverAndRefreshesTheTokenAndMakeRequestAnswersOnTheCallersLoop() {
        System.setProperty("netcore.loopback.hosts", "gc1.cloud.test,gc2.cloud.test")
        cloud.failHosts.add("gc1.cloud.test")
        cloud.staleTokens.add("old-token")
        // Both tokens get an expiry one day (86400 s) ahead, counted in epoch seconds.
        val far = System.currentTimeMillis() / 1000 + 86400
        val module = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(
                Lookup.Node(name = "GC", baseUrl = "http://gc1.cloud.test:${cloud.port}"),
                Lookup.Node(name = "GC", baseUrl = "http://gc2.cloud.test:${cloud.port}")
            ))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("old-token", "chat-1", far))
            tokens.add(Token("new-token", "chat-2", far))
        }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, module)
        // The program started at boot, before the companion app came: let it see the package.
        shadowOf(Looper.getMainLooper()).idle()
        val netCore = NetCore.getInstance()

        // callApi on a worker thread: node 1 answers 500, node 2 answers 415 to the old token, then
        // takes the new one the module hands out after refreshToken.
        var body: Any? = null
        val called = CountDownLatch(1)
        // callApi blocks, so it runs off the test thread. This keeps the test thread free to idle
        // the main looper in await meanwhile.
        Thread {
            // A thrown error is stored in body rather than lost on the worker thread, so it shows
            // up in the assertEquals message.
            body = try {
                // The { it } mapper hands back the raw reply text, which is what the next assert
                // compares.
                netCore.callApi("GC", "/api/v1", "get_store", "{\"a\":1}", { it })
            } catch (e: Throwable) {
                e
            }
            called.countDown()
        }.start()
        await(called)
        assertEquals("{\"rst\":\"ok\",\"data\":[{\"store_id\":7}]}", body)
        // Each call record is host, method and token. The first node fails, and the second node
        // rejects the old token before taking the new one.
        assertEquals(listOf(
            "gc1.cloud.test get_store old-token",
            "gc2.cloud.test get_store old-token",
            "gc2.cloud.test get_store new-token"
        ), cloud.calls)

        // makeRequest runs on App.apiTask and answers on the loop that called it.
        class RpcApi(method: String) : ApiRequest(method) {
            override fun requestApi(engine: NetCore): Any? = engine.callApi("GC", "/api/v1", method, "{}", { it })
        }
        val answers = ArrayList<Any?>()
        // The latch counts two answers, one for each makeRequest below.
        val answered = CountDownLatch(2)
        val caller = Thread.currentThread()
        makeRequest<String>(RpcApi("get_store")) { result, error ->
            assertSame(caller, Thread.currentThread())
            answers.add(result ?: error)
            answered.countDown()
        }
        makeRequest<String>(RpcApi("get_secret")) { result, error ->
            assertSame(caller, Thread.currentThread())
            answers.add(result ?: error)
            answered.countDown()
        }
        await(answered)
        assertEquals("{\"rst\":\"ok\",\"data\":[{\"store_id\":7}]}", answers[0])
        // The cloud's error reply comes back as a NetCoreException whose code is the reply's
        // error_code, 403.
        val error = answers[1] as NetCoreException
        assertEquals(6, error.type)
        assertEquals(403, error.code)
        // The later call still goes to the second node with the new token, so the failover and the
        // refresh persist past the first call.
        assertTrue(cloud.calls.last().startsWith("gc2.cloud.test get_secret new-token"))
    }
}
