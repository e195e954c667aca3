// Test: the ChowBus menu module as MApplication registers it ("chowbus_call", a "menu" screen): token,
// then the restaurant's menu id, then that menu's items from the ChowBus API (the vendor stand-in
// over HTTPS, through netcore.loopback.hosts); each item's "size" options become units priced at
// base + option cents, sent as {"menu":[..]}.
package com.dorsazo.callnum.chowbus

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
class ChowBusMenuModuleTest {
    private val host = "open-api.chowbus.com"
    /**
     * The replies come in sequence: the token, restaurant r1's menu list with id m1, then m1's
     * items, where one item has a Large size option of 350 cents over a 1200-cent base.
     */
    private val api = StandInVendorApi(443, mapOf(
        "/api/v1/oauth/token" to "{\"access_token\":\"t1\"}",
        "/api/v1/restaurants/r1/menus" to "{\"data\":[{\"id\":\"m1\"}]}",
        "/api/v1/restaurants/r1/menus/m1/items" to "{\"data\":{\"data\":[{\"id\":\"i1\",\"name\":\"奶茶\",\"foreign_name\":\"Milk tea\"," +
            "\"menu_id\":\"m1\",\"menu_category_id\":\"c1\",\"menu_price_in_cents\":1200,\"visible_channels\":[]," +
            "\"customized_properties\":[{\"name\":\"size\",\"foreign_name\":\"Size\",\"customized_options\":[" +
            "{\"name\":\"L\",\"foreign_name\":\"Large\",\"price_in_cents\":350}]}]}]}}",
    ), listOf(host))

    @After
    fun stop() = api.stop()

    @Test
    fun tokenMenuAndMealBecomeMenu() {
        System.setProperty("netcore.loopback.hosts", host)
        val calls = callsOf("chowBusPos")
        // As the server does: the screen first, then its config.
        startScreen(ScreenInfo(id = 1, name = "menu"), mapOf("chowbus_call" to "{\"entityid\":\"r1\"}"),
            screenFirst = true, ca = api.caCertificate)

        // No call goes out until all three requests have been answered in order.
        assertTrue(await(20000) { calls.isNotEmpty() })
        val item = calls.last().getJSONObject(0).getJSONArray("menu").getJSONObject(0)
        // foodCode is taken from the item's id.
        assertEquals("i1", item.getString("foodCode"))
        val unit = item.getJSONArray("units").getJSONObject(0)
        assertEquals("Large", unit.getString("unit"))
        // 1200 base plus 350 option cents is 1550 cents, shown as 15.5.
        assertEquals("15.5", unit.getString("price"))
        // The items request comes last, because its path needs the menu id from the previous
        // reply.
        assertTrue(api.requests.last().startsWith("GET /api/v1/restaurants/r1/menus/m1/items"))
    }
}
