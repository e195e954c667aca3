// Test: the super-menu price module as MApplication registers it (PosV2CallNum.get(), key
// "super_menu_price"): it fetches the price file from the config's price_url (a host listed in
// netcore.loopback.hosts, served by an HTTP stand-in) and reports it with the group-buy,
// merchandise and bakery products and categories left out.
package com.dorsazo.callnum.pos2

import app.im.StandInImModule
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
class PosV2CallNumTest {
    /**
     * p2 carries the group-buy word in its name and c2 is the merchandise category, so both are
     * filtered out. Only p1 and c1 are published.
     */
    private val prices = StandInVendorApi(0, mapOf("/price.json" to
        "{\"prod_list\":[{\"spu_code\":\"p1\",\"spu_name\":\"拿铁\"},{\"spu_code\":\"p2\",\"spu_name\":\"团购拿铁\"}]," +
        "\"cate_list\":[{\"cate_code\":\"c1\",\"cate_name\":\"咖啡\"},{\"cate_code\":\"c2\",\"cate_name\":\"周边\"}]}"))

    @After
    fun stop() {
        prices.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun priceFileIsFetchedAndFiltered() {
        // Routing price.pos2.test to the local server lets the price_url in the config reach it
        // over plain HTTP on the chosen port.
        System.setProperty("netcore.loopback.hosts", "price.pos2.test")
        val calls = callsOf("posV2")
        startScreen(ScreenInfo(id = 1, name = "menu01", shopId = 7), mapOf("super_menu_price" to
            "{\"price_url\":\"http://price.pos2.test:${prices.port}/price.json\"}"), "menu-json", modules = mapOf("im" to StandInImModule()))

        assertTrue(await(30000) { calls.isNotEmpty() })
        val root = calls.last().getJSONObject(0)
        // One of the two products remains after filtering, and likewise one of the two categories.
        assertEquals(1, root.getJSONArray("prod_list").length())
        assertEquals("拿铁", root.getJSONArray("prod_list").getJSONObject(0).getString("spu_name"))
        assertEquals(1, root.getJSONArray("cate_list").length())
        assertEquals("咖啡", root.getJSONArray("cate_list").getJSONObject(0).getString("cate_name"))
    }
}
