// Test: the BaBi menu module as MApplication registers it ("babi_call", a "menu" screen): it fetches
// the category list and then the ad list from the brand's gateway (the vendor stand-in over HTTPS,
// through netcore.loopback.hosts) and sends {"menu","advertisement","adSuccess"}: the on-sale
// product with its price, the sold-out one at "0", and the ads as boxes of links.
package com.dorsazo.callnum.BabiManTouPos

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
class BaBiManTouCallnumTest {
    private val host = "api.vendor-a.example"
    /**
     * The category list holds one product on sale and one sold out; the ad list holds one box with
     * a single picture.
     */
    private val gateway = StandInVendorApi(443, mapOf(
        "/api/vendor/front/category/third/party/list" to "{\"status\":\"OK\",\"result\":[{\"category\":{\"id\":\"c1\",\"name\":\"Buns\"}," +
            "\"products\":[{\"name\":\"Pork bun\",\"price\":3.5,\"spec\":\"1\",\"onSell\":true,\"sellOut\":false}," +
            "{\"name\":\"Veg bun\",\"price\":2.0,\"spec\":\"1\",\"onSell\":true,\"sellOut\":true}]}]}",
        "/api/vendor/electronic/menu/ad/list" to "{\"status\":\"OK\",\"result\":[{\"sort\":1,\"pictures\":[{\"imageUrl\":\"u\"}]}]}",
    ), listOf(host))

    @After
    fun stop() = gateway.stop()

    @Test
    fun menuAndAdBoxes() {
        System.setProperty("netcore.loopback.hosts", host)
        val calls = callsOf("babimantouPos")
        // As the server does: the screen first, then its config.
        startScreen(ScreenInfo(id = 1, name = "menu1"), mapOf("babi_call" to "{\"entityid\":\"shop1\"}"),
            screenFirst = true, ca = gateway.caCertificate)

        // Categories are fetched first and ads second, so the one call sent waits on both HTTP
        // replies.
        assertTrue(await(20000) { calls.isNotEmpty() })
        val result = calls.last().getJSONObject(0)
        assertTrue(result.getBoolean("adSuccess"))
        val menu = result.getJSONArray("menu")
        // The products keep their order from the category list.
        assertEquals("Pork bun", menu.getJSONObject(0).getString("foodName"))
        assertEquals("3.5", menu.getJSONObject(0).getJSONArray("units").getJSONObject(0).getString("price"))
        // Veg bun has sellOut true, so its unit's localValue is 0 while Pork bun keeps its price
        // of 3.5.
        assertEquals("0", menu.getJSONObject(1).getJSONArray("units").getJSONObject(0).getString("localValue"))
        val ads = result.getJSONObject("advertisement")
        // One ad entry with one picture gives one box, whose links hold that picture's imageUrl.
        assertEquals(1, ads.getInt("totalBoxes"))
        assertEquals("u", ads.getJSONArray("boxes").getJSONObject(0).getJSONArray("links").getString(0))
        // The entity id shop1 from the config goes out as shopId on the first request, the
        // category list.
        assertTrue(gateway.requests[0].contains("shopId=shop1"))
    }
}
