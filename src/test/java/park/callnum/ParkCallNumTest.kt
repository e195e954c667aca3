// Test: the car-park module as MApplication registers it: with "park" in the screen config and a
// screen named park&B1 it asks the car-park server (its fixed IP reached through
// netcore.loopback.hosts) for the floors, then for floor B1's spaces, and pushes the floors with
// B1's spaces under "list".
package park.callnum

import com.dorsazo.data.ScreenInfo
import com.sun.net.httpserver.HttpServer
import host.await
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

/**
 * Each test instance creates and starts its own server on the fixed port when it is constructed,
 * and stop() after each test releases that port.
 */
@RunWith(RobolectricTestRunner::class)
class ParkCallNumTest {
    /**
     * Each request path maps to the JSON body served for it. The second reply gives one space,
     * "B1436"; the test expects the module to push it as "436", so the floor-name prefix is
     * dropped on the way.
     */
    private val replies = mapOf(
        "/api/find/GetFreeSpaceNum" to "{\"data\":[{\"floorId\":3,\"floorName\":\"B1\",\"freeSpaceNum\":34,\"totalSpaceNum\":174}," +
            "{\"floorId\":6,\"floorName\":\"B2\",\"freeSpaceNum\":89,\"totalSpaceNum\":393}],\"resCode\":0}",
        "/api/find/GetSpaceInfo" to "{\"data\":[{\"spaceNo\":\"B1436\",\"status\":1}],\"resCode\":0}",
    )
    /**
     * Holds the "user" header of every request in arrival order, with an empty string when the
     * header is missing, so that the last assertion covers every call the module made.
     */
    private val users = ArrayList<String>()
    // The car-park server, on its fixed port.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8099), 0).apply {
        createContext("/") { ex ->
            users.add(ex.requestHeaders.getFirst("user") ?: "")
            // getValue throws for any path not in replies, so an unexpected request gets no
            // response at all rather than a made-up one.
            val body = replies.getValue(ex.requestURI.path).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() {
        // A delay of 0 frees the port at once, so the next test's server can bind it.
        server.stop(0)
        // Clearing the property keeps later tests in the same JVM from reaching that host through
        // loopback.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun floorsWithTheScreensFloorSpaces() {
        // This is set before the screen starts, so the module's very first request already goes to
        // the local server.
        System.setProperty("netcore.loopback.hosts", "172.20.10.254")
        val calls = callsOf("park")
        // The part of the screen name after "&" selects the floor whose spaces are fetched. The
        // assertions show this: B1 gets a list and B2 does not.
        startScreen(ScreenInfo(id = 1, name = "park&B1"), mapOf("park" to "{}"), "park-json")

        // await polls until the module has pushed at least once. last() then takes the newest
        // push, in case an earlier one came before the spaces arrived.
        assertTrue(await { calls.isNotEmpty() })
        val floors = calls.last()
        // The floors keep the order of the first reply: B1 is at index 0 with freeSpaceNum 34
        // pushed as freeNum, and B2 is at index 1.
        assertEquals(2, floors.length())
        val b1 = floors.getJSONObject(0)
        assertEquals(34, b1.getInt("freeNum"))
        assertEquals("436", b1.getJSONArray("list").getJSONObject(0).getString("spaceNo"))
        // Only the screen's own floor carries "list", so B2's spaces are never requested.
        assertTrue(!floors.getJSONObject(1).has("list"))
        assertTrue(users.all { it == "YOUR_API_USER" })
    }
}
