// Test: the ShuaiShou menu module as MApplication registers it ("shuaishoupos_call" with the root
// group's partner app id/key, a "menu" screen): it posts the store's product query to the gateway
// (the vendor stand-in over HTTPS, through netcore.loopback.hosts) signed with SHA-1 of the body and
// "&key=" + app key, and sends the products as menu rows, a zero stock as localValue "0".
package com.dorsazo.callnum.shuaishoupos

import app.netcore.StandInNetCoreModule
import app.screen.ScreenClient2
import app.screen.StandInScreenModule
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.callnum.shuaishoupos.utils.Sha1Util
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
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
class ShuaiShouCallnumTest {
    private val host = "gatewayapi.ruipos.com"
    private val gateway = StandInVendorApi(443, mapOf("/open/prod/selectStoreProdInfoList" to
        "{\"success\":true,\"data\":\"[{\\\"PRODNAME\\\":\\\"Tea\\\",\\\"UNIT\\\":\\\"L\\\",\\\"PRICE\\\":\\\"9\\\",\\\"STOCK_QUANTITY\\\":0}]\"}"),
        listOf(host))

    @After
    fun stop() = gateway.stop()

    @Test
    fun signedPollBecomesMenu() {
        System.setProperty("netcore.loopback.hosts", host)
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "shuaishoupos") calls.add(callInfo)
            }
        })
        val screen = StandInScreenModule()
        val netcore = StandInNetCoreModule().apply { files["stand-in-ca"] = gateway.caCertificate }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, netcore, mapOf("screen" to screen))
        // As the server does: the screen first, then its config.
        assertTrue(await(10000) { screen.callback != null })
        screen.update(Json.parseToJsonElement("{\"screen_info\":{\"id\":1,\"name\":\"menu\"}}").jsonObject)
        assertTrue(await(10000) { ScreenClient2.getInstance().getScreenInfo()?.name == "menu" })
        screen.pushConfig(ConfigInfo(1, mapOf(
                "shuaishoupos_call" to "{\"entityid\":\"st1\"}",
                "rootgroup_info" to "{\"partner_appid\":\"a1\",\"partner_appkey\":\"k1\"}",
            )))

        assertTrue(await(20000) { calls.isNotEmpty() })
        val unit = calls.last().getJSONObject(0).getJSONArray("menu").getJSONObject(0).getJSONArray("units").getJSONObject(0)
        assertEquals("L", unit.getString("unit"))
        assertEquals("9", unit.getString("price"))
        assertEquals("0", unit.getString("localValue"))
        val request = gateway.requests[0]
        val body = request.substringAfter(' ').substringAfter(' ')
        assertTrue(request.contains("appid=a1&sign=" + Sha1Util.shaEncrypt("$body&key=k1")))
        assertTrue(body.contains("\"storeuid\":\"st1\""))
    }
}
