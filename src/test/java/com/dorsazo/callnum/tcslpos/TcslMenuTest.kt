// Test: the TCSL module as MApplication registers it ("tclspos_call") on a "menu" screen, with the
// brand's root store and app key in "rootgroup_info": MenuManager posts shopId/centerId/accessKey to
// the cloud's getItemInfo (the vendor stand-in over HTTPS, through netcore.loopback.hosts) and the
// enabled items become {"menu":[..],"error_code":200}, a sold-out one at "0"; the disabled one is left out.
package com.dorsazo.callnum.tcslpos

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
class TcslMenuTest {
    private val host = "cysms.wuuxiang.com"
    /**
     * There are three items: Noodles (enabled, sellOutTag 0), Rice (enabled, sellOutTag 1) and Old
     * (disabled, with no class or unit names). The package list is empty.
     */
    private val cloud = StandInVendorApi(443, mapOf(
        "/api/shopTop/getItemInfo" to "{\"code\":\"0\",\"data\":{\"itemInfoList\":[" +
            "{\"itemName\":\"Noodles\",\"bigClassName\":\"Hot\",\"smallClassName\":\"Bowls\",\"unitName\":\"bowl\",\"isEnable\":true,\"stdPrice\":\"18\",\"sellOutTag\":0}," +
            "{\"itemName\":\"Rice\",\"bigClassName\":\"Hot\",\"smallClassName\":\"Bowls\",\"unitName\":\"bowl\",\"isEnable\":true,\"stdPrice\":\"12\",\"sellOutTag\":1}," +
            "{\"itemName\":\"Old\",\"isEnable\":false,\"stdPrice\":\"1\"}],\"pkgInfoList\":[]}}",
    ), listOf(host))

    @After
    fun stop() {
        cloud.stop()
        // Clears the loopback setting so it does not carry over into later tests in the same JVM.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun cloudItemsBecomeMenu() {
        // Sends calls to the cloud host to the local HTTPS server on port 443.
        System.setProperty("netcore.loopback.hosts", host)
        // Collects what the "tcslPos" module publishes; the config key below is "tclspos_call".
        val calls = callsOf("tcslPos")
        // The screen is sent before its config. entityid S1, together with the root store and app
        // key from "rootgroup_info", feeds the request.
        startScreen(ScreenInfo(id = 1, name = "menu1"), mapOf("tclspos_call" to "{\"entityid\":\"S1\"}",
            "rootgroup_info" to "{\"partner_rootstoreid\":\"G1\",\"partner_appkey\":\"K1\"}"),
            screenFirst = true, ca = cloud.caCertificate)

        // Waits up to 20 s for the POST and the publish.
        assertTrue(await(20000) { calls.isNotEmpty() })
        val result = calls.last().getJSONObject(0)
        // A successful fetch is published with error_code 200.
        assertEquals(200, result.getInt("error_code"))
        val menu = result.getJSONArray("menu")
        // Old is left out because isEnable is false, which leaves 2 rows.
        assertEquals(2, menu.length())
        assertEquals("Noodles", menu.getJSONObject(0).getString("foodName"))
        // stdPrice "18" becomes the unit price unchanged.
        assertEquals("18", menu.getJSONObject(0).getJSONArray("units").getJSONObject(0).getString("price"))
        // Rice's sellOutTag 1 marks it sold out, so its localValue is "0".
        assertEquals("0", menu.getJSONObject(1).getJSONArray("units").getJSONObject(0).getString("localValue"))
        val request = cloud.requests.last()
        // The message argument prints the whole request if the check fails.
        assertTrue(request, request.startsWith("POST /api/shopTop/getItemInfo"))
        // Each field maps over: entityid becomes shopId, partner_rootstoreid becomes centerId and
        // partner_appkey becomes accessKey.
        assertTrue(request, request.contains("\"shopId\":\"S1\"") && request.contains("\"centerId\":\"G1\"") && request.contains("\"accessKey\":\"K1\""))
    }
}
