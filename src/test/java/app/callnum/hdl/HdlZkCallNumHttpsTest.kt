// Test: the HDL call module's HTTPS poll: on a "call" screen it posts its shop codes to the heat-map
// backend's callNumber API (the fixed host through netcore.loopback.hosts, trusted through the
// server app's CA) and the returned list becomes {"data":[...]} to the hub's listeners.
package app.callnum.hdl

import app.netcore.StandInNetCoreModule
import app.screen.ScreenClient2
import app.screen.StandInScreenModule
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import host.await
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HdlZkCallNumHttpsTest {
    private val backend = StandInVendorApi(8080, mapOf("/api/store/callNumber" to "{\"code\":\"200\",\"data\":[{\"no\":\"A02\"}]}"),
        listOf("heatmap-backend.example"))

    @After
    fun stop() = backend.stop()

    @Test
    fun httpsPollBecomesTheCallData() {
        System.setProperty("netcore.loopback.hosts", "heatmap-backend.example")
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "HDLZT") calls.add(callInfo)
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 1, name = "call01", shopId = 7)
            screenApi = "call-json"
        }
        val netcore = StandInNetCoreModule().apply { files["stand-in-ca"] = backend.caCertificate }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, netcore, mapOf("screen" to screen))
        assertTrue(await { ScreenClient2.getInstance().getScreenInfo() != null })
        screen.pushConfig(ConfigInfo(1, mapOf(
                "hdldpdcall_call" to "{\"entityid\":\"S1\"}",
                "hdldpdpinpaicall_call" to "{\"entityid\":\"B1\"}",
                "rootgroup_info" to "{\"partner_rootstoreid\":\"G1\"}",
        )))

        assertTrue(await(30000) { calls.isNotEmpty() })
        assertEquals("A02", calls.last().getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("no"))
        assertTrue(backend.requests.first(), backend.requests.first().startsWith("POST /api/store/callNumber"))
    }
}
