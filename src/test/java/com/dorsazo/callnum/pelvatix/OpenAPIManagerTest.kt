// Test: OpenAPIManager as PelvatixCallNumService starts it on a "menu" screen with root group and
// store ids: it asks the cloud's sold-out list, then the menu, and publishes the menu reshaped by
// MenuDataParser (group-buy categories dropped, a unit with no stock marked "0", others "100").
package com.dorsazo.callnum.pelvatix

import app.netcore.StandInNetCoreModule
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
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class OpenAPIManagerTest {
    private val host = "www-openapi.pelvatix.com"
    private val cloud = StandInVendorApi(443, mapOf(
        "/inventory/getAvailableFoodRemainQtyByShopID" to "{\"code\":\"000\",\"data\":{\"foodRemainInfo\":[" +
            "{\"unitkey\":\"k1\",\"amount\":0,\"foodName\":\"Tea\"},{\"unitkey\":\"k2\",\"amount\":5}]}}",
        "/doc/getOpenFood" to "{\"code\":\"000\",\"data\":{\"foodList\":[" +
            "{\"foodName\":\"Deal\",\"foodCategoryName\":\"团购\",\"units\":[{\"unitKey\":\"k3\",\"unit\":\"M\",\"price\":\"9\"}]}," +
            "{\"foodName\":\"Tea\",\"foodCategoryName\":\"Drinks\",\"units\":[{\"unitKey\":\"k1\",\"unit\":\"M\",\"price\":\"12\"}," +
            "{\"unitKey\":\"k2\",\"unit\":\"L\",\"price\":\"14\"}]}]}}",
    ), listOf(host))

    @After
    fun stop() {
        cloud.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun cloudMenuIsReshapedWithSoldOut() {
        System.setProperty("netcore.loopback.hosts", host)
        val menus = CopyOnWriteArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "pelvatix" && callInfo.optJSONObject(0)?.has("menu") == true) menus.add(JSONArray(callInfo.toString()))
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 3, name = "menu01")
            screenApi = "menu01"
            config = ConfigInfo(1, mapOf("pelvatix_call" to "{\"hll_ip\":\"127.0.0.2\"}",
                "rootgroup_info" to "{\"partner_rootstoreid\":\"900\"}", "shop_info" to "{\"partner_storeid\":\"s1\"}"))
        }
        val netcore = StandInNetCoreModule().apply { files["stand-in-ca"] = cloud.caCertificate }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, netcore, mapOf("screen" to screen))

        assertTrue(menus.toString(), await(30000) { menus.isNotEmpty() })
        val menu = menus.last().getJSONObject(0).getJSONArray("menu")
        assertEquals(1, menu.length())
        val units = menu.getJSONObject(0).getJSONArray("units")
        assertEquals("0", units.getJSONObject(0).getString("localValue"))
        assertEquals("100", units.getJSONObject(1).getString("localValue"))
        assertTrue(cloud.requests.toString(), cloud.requests.size >= 2)
    }
}
