// Test: the ShuaiShou menu module as MApplication registers it ("shuaishoupos_call" with the root
// group's partner app id/key, a "menu" screen): it posts the store's product query to the gateway
// (the vendor stand-in over HTTPS, through netcore.loopback.hosts) signed with SHA-1 of the body and
// "&key=" + app key, and sends the products as menu rows, a zero stock as localValue "0".
package com.dorsazo.callnum.shuaishoupos

import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.callnum.shuaishoupos.utils.Sha1Util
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
class ShuaiShouCallnumTest {
    private val host = "gatewayapi.ruipos.com"
    /**
     * The gateway's data field is itself a JSON string that holds the product array, which is why
     * it is escaped twice here.
     */
    private val gateway = StandInVendorApi(443, mapOf("/open/prod/selectStoreProdInfoList" to
        "{\"success\":true,\"data\":\"[{\\\"PRODNAME\\\":\\\"Tea\\\",\\\"UNIT\\\":\\\"L\\\",\\\"PRICE\\\":\\\"9\\\",\\\"STOCK_QUANTITY\\\":0}]\"}"),
        listOf(host))

    @After
    fun stop() = gateway.stop()

    @Test
    fun signedPollBecomesMenu() {
        // Sends calls to the gateway host to the local HTTPS server.
        System.setProperty("netcore.loopback.hosts", host)
        // Collects what the "shuaishoupos" module publishes.
        val calls = callsOf("shuaishoupos")
        // As the server does: the screen first, then its config.
        startScreen(ScreenInfo(id = 1, name = "menu"), mapOf(
                "shuaishoupos_call" to "{\"entityid\":\"st1\"}",
                "rootgroup_info" to "{\"partner_appid\":\"a1\",\"partner_appkey\":\"k1\"}",
            ), screenFirst = true, ca = gateway.caCertificate)

        // Waits up to 20 s for the signed poll and its publish.
        assertTrue(await(20000) { calls.isNotEmpty() })
        // Reads the first unit of the first menu row, built from the single product.
        val unit = calls.last().getJSONObject(0).getJSONArray("menu").getJSONObject(0).getJSONArray("units").getJSONObject(0)
        assertEquals("L", unit.getString("unit"))
        assertEquals("9", unit.getString("price"))
        // STOCK_QUANTITY 0 turns into localValue "0".
        assertEquals("0", unit.getString("localValue"))
        val request = gateway.requests[0]
        // A logged request here reads as method, path, then body. Dropping everything up to the
        // second space leaves only the JSON body that was signed.
        val body = request.substringAfter(' ').substringAfter(' ')
        // The query carries appid a1 and a sign equal to the SHA-1 of the body followed by
        // "&key=k1", so the body and the key are hashed together.
        assertTrue(request.contains("appid=a1&sign=" + Sha1Util.shaEncrypt("$body&key=k1")))
        // The storeuid in the body comes from entityid st1.
        assertTrue(body.contains("\"storeuid\":\"st1\""))
    }
}
