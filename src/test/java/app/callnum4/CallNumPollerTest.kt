// Test: the wait-call poller as MApplication registers it: with "wdcm_call" {"cm_ip"} in the screen
// config it GETs http://<cm_ip>:8080/waitcall/query, pushes cooking numbers as "wait" and ready ones
// as "ready", and polls again after each reply.
package app.callnum4

import com.dorsazo.data.ScreenInfo
import com.sun.net.httpserver.HttpServer
import host.await
import host.lockPort
import host.callsOf
import host.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CallNumPollerTest {
    /**
     * The reply is volatile because the server thread reads it while the test thread replaces it
     * mid-test.
     */
    @Volatile private var reply = "{\"status\":0,\"data\":{\"cooking\":[{\"number\":\"00001\",\"optTime\":\"t1\"}]," +
        "\"ready\":[{\"number\":\"00002\",\"optTime\":\"t2\"}]}}"
    init { lockPort(8080) } // the other tests' 8080 servers wait until this test JVM ends
    // The wait-call box's HTTP server, on its fixed port.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0).apply {
        // Every request gets the current reply, with its exact byte length sent as Content-Length.
        createContext("/waitcall/query") { ex ->
            val body = reply.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            // Closing the response body ends the exchange.
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun pollsTheBoxAndPushesWaitAndReadyNumbers() {
        val calls = callsOf("wanda")
        startScreen(ScreenInfo(id = 1, name = "call01"), mapOf("wdcm_call" to "{\"cm_ip\":\"127.0.0.1\"}"))

        assertTrue(await { calls.isNotEmpty() })
        val first = calls.last()
        // One cooking entry and one ready entry give two calls, cooking first as wait and then
        // ready.
        assertEquals(2, first.length())
        assertEquals("wait", first.getJSONObject(0).getString("state"))
        assertEquals("00001", first.getJSONObject(0).getJSONArray("values").getString(0))
        assertEquals("ready", first.getJSONObject(1).getString("state"))

        // Replacing the reply tests the repeat poll: now 00001, which was cooking, appears only as
        // ready.
        reply = "{\"status\":0,\"data\":{\"ready\":[{\"number\":\"00001\",\"optTime\":\"t3\"}]}}"
        // The newest push has a single entry, so each reply replaces the previous list rather than
        // adding to it.
        assertTrue(await { calls.last().length() == 1 })
        assertEquals("ready", calls.last().getJSONObject(0).getString("state"))
    }
}
