// Test: STCallHelper as ThirdPartyPosModule starts it (shutuo_openapi_call on a "call" screen): the
// start fetches the cloud's dscall data (get_dscall_datas_with_scence) and publishes it without its
// "call" items; an IM sync with call_data queues that item, fetches again after 2 s and publishes the
// queued item first, in state "call".
package com.dorsazo.callnum.thirdpartypos

import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import host.await
import host.callsOf
import host.lockPort
import host.startScreen
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class STCallHelperTest {
    /**
     * The cloud answers with one "ready" item holding "5" and one "call" item holding "6".
     */
    private val cloud = StandInCloud(0, mapOf("get_dscall_datas_with_scence" to
        "{\"rst\":\"ok\",\"data\":[{\"dscall\":{\"queues_datas\":[{\"state\":\"ready\",\"values\":[\"5\"]}," +
            "{\"state\":\"call\",\"values\":[\"6\"]}]}}]}"))

    @After
    fun stopCloud() {
        cloud.stop()
        // Clears the loopback setting so it does not carry over into later tests in the same JVM.
        System.clearProperty("netcore.loopback.hosts")
    }

    /**
     * Reaches into the dscall queue list inside the first element of a published array.
     */
    private fun queue(call: JSONArray) = call.getJSONObject(0).getJSONObject("dscall").getJSONArray("queues_datas")

    @Test
    fun imSyncQueuesTheItemAndFetchesAgain() {
        // Collects what the "thirdPartyPos" module publishes under "dscall".
        val calls = callsOf("thirdPartyPos", "dscall")
        // This is a comma-separated list: the cloud host is resolved locally, and the broadcast
        // address keeps the UDP traffic on this machine.
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test,255.255.255.255")
        val module = StandInNetCoreModule().apply {
            // Points the "GC" node at the local cloud; requests go there by this name.
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            // The token expires in seconds since the epoch: now/1000 plus 86400, which is one day
            // ahead.
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        }
        // The IM module captures the callback so the test can inject server messages.
        val im = StandInImModule()
        lockPort(12315) // the program's socket server in the test JVM beside this one takes it too
        // The entityid and call_mode "1" start STCallHelper on this call screen, using the netcore
        // module prepared above.
        startScreen(ScreenInfo(id = 42, name = "call01", shopId = 8, shopName = "shop"),
            mapOf("shutuo_openapi_call" to "{\"entityid\":\"e1\",\"call_mode\":\"1\"}"), "call01", netcore = module, modules = mapOf("im" to im))

        // Waits up to 30 s for the first fetch and its publish.
        assertTrue(await(30000) { calls.isNotEmpty() })
        // The "call" item holding "6" is removed from the first publish, which leaves only "ready"
        // with "5".
        assertEquals(1, queue(calls[0]).length())
        assertEquals("5", queue(calls[0]).getJSONObject(0).getJSONArray("values").getString(0))

        // The sync below can only be delivered once the module has registered its IM callback.
        assertTrue(await { im.callback != null })
        // A pt_dscall_datas_sync control message carries a "ready" call_data item with "9".
        // receive returns true once it has been delivered.
        assertTrue(im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"pt_dscall_datas_sync\"," +
            "\"call_data\":{\"state\":\"ready\",\"values\":[\"9\"],\"memberInfo\":{}}}]]"))
        // The refetch happens about 2 s after the sync, so a second publish follows.
        assertTrue(await { calls.size >= 2 })
        val shown = queue(calls[1])
        assertEquals("9", shown.getJSONObject(0).getJSONArray("values").getString(0))
        assertEquals("call", shown.getJSONObject(0).getString("state"))
        // The queued "9" comes first with its state changed from "ready" to "call", followed by
        // the fetched "5".
        assertEquals("5", shown.getJSONObject(1).getJSONArray("values").getString(0))
        // The cloud logs each call as host, method and token. At least two calls prove the sync
        // triggered a second fetch with token "tok".
        assertTrue(cloud.calls.count { it == "gc.cloud.test get_dscall_datas_with_scence tok" } >= 2)
    }
}
