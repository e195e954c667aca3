// Test: the HDL call module's HTTPS poll: on a "call" screen it posts its shop codes to the heat-map
// backend's callNumber API (the fixed host through netcore.loopback.hosts, trusted through the
// server app's CA) and the returned list becomes {"data":[...]} to the hub's listeners.
package app.callnum.hdl

import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HdlZkCallNumHttpsTest {
    /**
     * The backend answers only the callNumber path, with code "200" and one data entry whose no is
     * A02; its CA certificate is passed to startScreen below, so the HTTPS connection to it can be
     * verified.
     */
    private val backend = StandInVendorApi(8080, mapOf("/api/store/callNumber" to "{\"code\":\"200\",\"data\":[{\"no\":\"A02\"}]}"),
        listOf("heatmap-backend.example"))

    /**
     * Stops the backend after each test so its port 8080 is released for the next server that
     * binds it.
     */
    @After
    fun stop() = backend.stop()

    @Test
    fun httpsPollBecomesTheCallData() {
        System.setProperty("netcore.loopback.hosts", "heatmap-backend.example")
        val calls = callsOf("HDLZT")
        // The screen is a "call" screen and comes before the config, with the three config keys
        // the module reads.
        startScreen(ScreenInfo(id = 1, name = "call01", shopId = 7), mapOf(
                "hdldpdcall_call" to "{\"entityid\":\"S1\"}",
                "hdldpdpinpaicall_call" to "{\"entityid\":\"B1\"}",
                "rootgroup_info" to "{\"partner_rootstoreid\":\"G1\"}",
        ), "call-json", screenFirst = true, ca = backend.caCertificate)

        // Waits up to 30 seconds for the first delivery to the HDLZT listener.
        assertTrue(await(30000) { calls.isNotEmpty() })
        // Each delivery is an array: its first element is the {"data":[...]} object, and that data
        // holds the backend's list unchanged.
        assertEquals("A02", calls.last().getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("no"))
        // The first request the backend logged must be the POST to callNumber; on failure, the
        // assertion message shows the logged request.
        assertTrue(backend.requests.first(), backend.requests.first().startsWith("POST /api/store/callNumber"))
    }
}
