// Test: the third-party POS module as MApplication registers it, in client mode (shutuo_openapi_call
// with call_mode "2", a "call" screen): SocketManager finds the upstream stand-in by the UDP
// clientAsk (the broadcast address reached at 127.0.0.1 through netcore.loopback.hosts), joins its
// channel server, publishes the call data the upstream sends and forwards the data back upstream.
package com.dorsazo.callnum.thirdpartypos

import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.lockPort
import host.startScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThirdPartyPosClientTest {
    @Test
    fun clientFindsUpstreamPublishesAndForwards() {
        // Collects what the "thirdPartyPos" module publishes under "state".
        val calls = callsOf("thirdPartyPos", "state")
        lockPort(27414)
        // The clientAsk datagram to the broadcast address stays on this machine, where the
        // upstream answers it.
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        // values is a single string here, yet it is read back below as the first element of an
        // array.
        val menu = "[{\"state\":\"ready\",\"values\":\"101\",\"calledTimestamp\":5}]"
        // The upstream sends this payload, with timestamp 1 and dataMenu, to every client that
        // joins.
        val upstream = StandInUpstreamPos(JSONObject().put("timestamp", 1).put("dataMenu", menu).toString())
        try {
            // call_mode "2" puts the module in client mode, so it looks for an upstream instead of
            // serving.
            startScreen(ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop"),
                mapOf("shutuo_openapi_call" to "{\"entityid\":\"e1\",\"call_mode\":\"2\"}"), "call01")
            // Waits up to 30 s for both sides at once: a local publish and a message sent back
            // upstream.
            assertTrue(await(30000) { calls.isNotEmpty() && upstream.received.isNotEmpty() })
            assertEquals("101", calls[0].getJSONObject(0).getJSONArray("values").getString(0))
            // The published ready item carries visitorStatus "1314", the same as in the
            // server-mode test.
            assertEquals("1314", calls[0].getJSONObject(0).getString("visitorStatus"))
            val back = JSONObject(upstream.received[0])
            // dataBack returns the dataMenu string exactly as it was received.
            assertEquals(menu, back.getString("dataBack"))
            assertEquals("call", back.getString("dataType"))
        } finally {
            // The finally block stops the upstream and clears the setting even when an assert
            // fails.
            upstream.stop()
            System.clearProperty("netcore.loopback.hosts")
        }
    }
}
