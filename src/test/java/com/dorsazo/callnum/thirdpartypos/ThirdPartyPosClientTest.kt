// Test: the third-party POS module as MApplication registers it, in client mode (shutuo_openapi_call
// with call_mode "2", a "call" screen): SocketManager finds the upstream stand-in by the UDP
// clientAsk (the broadcast address reached at 127.0.0.1 through netcore.loopback.hosts), joins its
// channel server, publishes the call data the upstream sends and forwards the data back upstream.
package com.dorsazo.callnum.thirdpartypos

import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import host.await
import host.lockPort
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ThirdPartyPosClientTest {
    @Test
    fun clientFindsUpstreamPublishesAndForwards() {
        val calls = CopyOnWriteArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "thirdPartyPos" && callInfo.optJSONObject(0)?.has("state") == true) calls.add(callInfo)
            }
        })
        lockPort(27414)
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        val menu = "[{\"state\":\"ready\",\"values\":\"101\",\"calledTimestamp\":5}]"
        val upstream = StandInUpstreamPos(JSONObject().put("timestamp", 1).put("dataMenu", menu).toString())
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop")
            screenApi = "call01"
            config = ConfigInfo(1, mapOf("shutuo_openapi_call" to "{\"entityid\":\"e1\",\"call_mode\":\"2\"}"))
        }
        try {
            StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(),
                mapOf("screen" to screen))
            assertTrue(await(30000) { calls.isNotEmpty() && upstream.received.isNotEmpty() })
            assertEquals("101", calls[0].getJSONObject(0).getJSONArray("values").getString(0))
            assertEquals("1314", calls[0].getJSONObject(0).getString("visitorStatus"))
            val back = JSONObject(upstream.received[0])
            assertEquals(menu, back.getString("dataBack"))
            assertEquals("call", back.getString("dataType"))
        } finally {
            upstream.stop()
            System.clearProperty("netcore.loopback.hosts")
        }
    }
}
