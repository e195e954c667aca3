// Test: QiMai's call list as MApplication registers it ("qimai_call" with "qimai_group_info", a "call"
// screen): QiMaiOpenManager reads getQueueList from the QiMai open API (the vendor stand-in over
// HTTPS, through netcore.loopback.hosts) and sends {"call":[..]}, the number newly in status 20
// marked callOrderStatus 1314, the others 0.
package com.dorsazo.callnum.qimai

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
class QiMaiCallTest {
    private val host = "openapi.qmai.cn"
    /**
     * A1 is in status 20 and is published with callOrderStatus 1314. A2 is in status 10 and gets
     * 0.
     */
    private val api = StandInVendorApi(443, mapOf(
        "/v3/queue/getQueueList" to "{\"code\":\"200\",\"data\":{\"total\":2,\"data\":[" +
            "{\"queueNo\":\"A1\",\"queueNoStatus\":20},{\"queueNo\":\"A2\",\"queueNoStatus\":10}]}}",
    ), listOf(host))

    @After
    fun stop() {
        api.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun queueListBecomesCalls() {
        System.setProperty("netcore.loopback.hosts", host)
        val calls = callsOf("qimai")
        startScreen(ScreenInfo(id = 1, name = "call1"), mapOf("qimai_call" to "{\"entityid\":\"S1\"}",
            "qimai_group_info" to "{\"partner_rootstoreid\":\"G1\",\"partner_appid\":\"A1\",\"partner_appkey\":\"K1\"}"),
            screenFirst = true, ca = api.caCertificate)

        assertTrue(await(20000) { calls.isNotEmpty() })
        val call = calls.last().getJSONObject(0)
        // The text code "200" in the answer is published as the number error_code 200.
        assertEquals(200, call.getInt("error_code"))
        val list = call.getJSONArray("call")
        assertEquals("A1", list.getJSONObject(0).getString("queueNo"))
        assertEquals(1314, list.getJSONObject(0).getInt("callOrderStatus"))
        assertEquals(0, list.getJSONObject(1).getInt("callOrderStatus"))
        // The entityid S1 from qimai_call is sent as shopCode in the POST body of the first
        // request.
        assertTrue(api.requests[0].startsWith("POST /v3/queue/getQueueList") && api.requests[0].contains("\"shopCode\":\"S1\""))
    }
}
