// Test: the Meituan module as MApplication registers it, on a "call" screen: it finds the master POS
// by its UDP broadcast, starts the vendor SDK (heartbeat through the Retrofit fork to the POS), takes
// the SDK's cached app token, polls the POS's called orders and publishes the call list to the hub;
// the VIP query (MeiTuanVipHelper, nothing in the program calls it) asks the POS in chunks of ten.
package com.dorsazo.callnum.meituan

import app.meituan.StandInMeituanPos
import com.dorsazo.callnum.meituan.bean.ThirdPartyCallOrder
import com.dorsazo.callnum.meituan.call.MeiTuanVipHelper
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager
import com.dorsazo.data.ScreenInfo
import host.await
import host.awaitPortFree
import host.awaitUdpPortFree
import host.callsOf
import host.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeiTuanCallnumTest {
    /**
     * There are three orders. T1 is called (status 1), has kdsSourceType 3 and a timestamp a
     * minute ahead of now. T2 is waiting (status 0). T3 has status 2 and timestamp 2.
     */
    private val orders = "[{\"tradeNo\":\"T1\",\"pickupNo\":\"A01\",\"status\":1,\"kdsSourceType\":3,\"timeStamp\":${System.currentTimeMillis() + 60000}}," +
        "{\"tradeNo\":\"T2\",\"pickupNo\":\"A02\",\"status\":0,\"kdsSourceType\":1,\"timeStamp\":1}," +
        "{\"tradeNo\":\"T3\",\"pickupNo\":\"A03\",\"status\":2,\"kdsSourceType\":1,\"timeStamp\":2}]"
    /**
     * This is evaluated before pos, so UDP port 8008 and TCP ports 3028 and 3029 are waited free
     * before the POS binds them.
     */
    private val portsFree = awaitUdpPortFree(8008) && awaitPortFree(3028) && awaitPortFree(3029)
    /**
     * answer maps a request path on the POS to its reply body.
     */
    private val pos = StandInMeituanPos("M1", 12, "Demo", 3028, 8008, 3029).apply {
        answer("/api/monitor/alive", "{\"code\":0}")
        answer("/api/v1/kds/third-party/query-order", "{\"code\":0,\"data\":${org.json.JSONObject.quote(orders)}}")
        answer("/api/v1/order-index/query-order-vip", "{\"code\":0,\"data\":{\"orderVipInfos\":[{\"tradeNo\":\"V1\",\"vipCardNo\":\"C1\"}]}}")
    }

    @After
    fun stop() = pos.stop()

    @Test
    fun calledOrdersFromThePosReachTheHubAndVipIsQueriedInChunks() {
        val app = RuntimeEnvironment.getApplication()
        // The SDK's token cache from an earlier app authorisation of this box.
        File(app.filesDir, "meituan_cache.txt").writeText("{\"merchantNo\":\"M1\",\"authToken\":\"pos-token\"}")
        val calls = callsOf("meituan")
        // entityid M1 matches the POS's merchant number.
        startScreen(ScreenInfo(id = 5, name = "call01"), mapOf(
            "meituan_call" to "{\"entityid\":\"M1\"}",
            "partroot_token" to "{\"partroot_token\":\"group-token\"}",
        ), "call-json")

        // The first call list must reach the hub within 30 s.
        assertTrue(await(30000) { calls.isNotEmpty() })
        val list = calls.last()
        val called = list.getJSONObject(0)
        assertEquals("ready", called.getString("state"))
        assertEquals("A01", called.getJSONArray("values").getString(0))
        // T1, the one order with kdsSourceType 3, carries orderSubType "181".
        assertEquals("181", called.getString("orderSubType"))
        assertEquals("1314", called.getString("visitorStatus"))
        // T2's status 0 puts it second, as "wait".
        assertEquals("wait", list.getJSONObject(1).getString("state"))
        // The third row is A01 again, as "historyCalled", so the called ticket also shows up in
        // history, ahead of T3.
        assertEquals("historyCalled", list.getJSONObject(2).getString("state"))
        assertEquals("A01", list.getJSONObject(2).getJSONArray("values").getString(0))
        assertTrue(pos.requests.any { it.startsWith("GET /api/monitor/alive") })
        // The order query carries a token parameter and ends with the appToken read from the
        // cache.
        assertTrue(pos.requests.any { it.startsWith("GET /api/v1/kds/third-party/query-order?token=") && it.endsWith("appToken=pos-token") })

        // 12 trade numbers: two VIP requests to the POS, of 10 and 2.
        val tradeOrders = (1..12).map { ThirdPartyCallOrder().apply { tradeNo = "V$it" } }
        // The helper is called directly with the SDK's properties and the cached token, since no
        // screen path reaches it.
        MeiTuanVipHelper.get().updateTradeNoList(tradeOrders, ThirdPartyPlatformManager.getProperties(), "pos-token")
        // Only the VIP posts are counted, and twelve numbers in chunks of ten must make exactly
        // two.
        assertTrue(await(20000) { pos.requests.count { it.startsWith("POST /api/v1/order-index/query-order-vip?token=") } == 2 })
        // Every VIP request must end with the appToken that was passed in.
        assertTrue(pos.requests.all { !it.contains("query-order-vip") || it.endsWith("appToken=pos-token") })
    }
}
