// Test: OpenAPIManager as PelvatixCallNumService starts it on a "menu" screen with root group and
// store ids: it asks the cloud's sold-out list, then the menu, and publishes the menu reshaped by
// MenuDataParser (group-buy categories dropped, a unit with no stock marked "0", others "100").
package com.dorsazo.callnum.pelvatix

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
class OpenAPIManagerTest {
    private val host = "www-openapi.pelvatix.com"
    /**
     * The sold-out answer has k1 with amount 0, so k1 is marked "0", and k2 with amount 5, so k2
     * is marked "100". In the menu answer, "Deal" is in the 团购 category and is dropped by
     * MenuDataParser, leaving only "Tea".
     */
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
        // The loopback host property is cleared, so it does not send another test's hosts to a
        // server that is no longer running.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun cloudMenuIsReshapedWithSoldOut() {
        System.setProperty("netcore.loopback.hosts", host)
        val menus = callsOf("pelvatix", "menu")
        // The root store 900 and the store s1 are the ids the cloud queries are made with. The CA
        // certificate passed in lets the HTTPS client accept the test server.
        startScreen(ScreenInfo(id = 3, name = "menu01"), mapOf("pelvatix_call" to "{\"hll_ip\":\"127.0.0.2\"}",
            "rootgroup_info" to "{\"partner_rootstoreid\":\"900\"}", "shop_info" to "{\"partner_storeid\":\"s1\"}"),
            "menu01", ca = cloud.caCertificate)

        assertTrue(menus.toString(), await(30000) { menus.isNotEmpty() })
        val menu = menus.last().getJSONObject(0).getJSONArray("menu")
        // Two foods go in and one comes out, because the group-buy dish is removed.
        assertEquals(1, menu.length())
        val units = menu.getJSONObject(0).getJSONArray("units")
        assertEquals("0", units.getJSONObject(0).getString("localValue"))
        assertEquals("100", units.getJSONObject(1).getString("localValue"))
        // At least two requests are expected: the sold-out list first, then the menu.
        assertTrue(cloud.requests.toString(), cloud.requests.size >= 2)
    }
}
