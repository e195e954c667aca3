// Test: KeRuYun's menu as MApplication registers it (KeRuYunCallNum, "keruyun_call", a "menu" screen)
// for a "#newpos" shop: MenuApiManager gets the token, pages the shop's base dish ids
// (pageQueryBaseDish) and fetches their details five ids at a time (listQueryDetailDish) from the
// KeRuYun open API (the vendor stand-in over HTTPS, through netcore.loopback.hosts); sellPrice in
// cents becomes yuan and a SKU with no stock left is sold out ("0").
package com.dorsazo.callnum.keruyun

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
class KeRuYunNewPosMenuTest {
    private val host = "openapi.keruyun.com"
    /**
     * The paging answer lists six ids, d1 to d6, with total 6. Every detail request gets the same
     * Mocha answer. Its sku s1 costs 1205 cents and s2 costs 900, and only s2 has a stock entry,
     * with residualDecimal 0.
     */
    private val api = StandInVendorApi(443, mapOf(
        "/open/v1/token/get" to "{\"result\":{\"token\":\"tk1\"}}",
        "/open/standard/dish/shop/pageQueryBaseDish" to "{\"code\":0,\"result\":{\"value\":{\"total\":6,\"dataList\":[" +
            (1..6).joinToString(",") { "{\"dishId\":\"d$it\"}" } + "]}}}",
        "/open/standard/dish/shop/listQueryDetailDish" to "{\"code\":0,\"result\":{\"value\":[{\"dishName\":\"Mocha\"," +
            "\"categoryId\":\"5\",\"categoryName\":\"Coffee\",\"dishSkuList\":[{\"skuId\":\"s1\",\"specName\":\"L\",\"sellPrice\":1205}," +
            "{\"skuId\":\"s2\",\"specName\":\"M\",\"sellPrice\":900}],\"dishStockInfoList\":[{\"skuId\":\"s2\",\"residualDecimal\":0}]}]}}",
    ), listOf(host))

    @After
    fun stop() {
        api.stop()
        // The property is cleared so later tests in the same JVM resolve names as usual.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun newPosShopPagesBaseDishesAndFetchesDetailsInBatchesOfFive() {
        System.setProperty("netcore.loopback.hosts", host)
        val calls = callsOf("keruyun")
        // "#newpos" after the shop id 8802 selects the paging and detail requests instead of
        // dishMenu.
        startScreen(ScreenInfo(id = 1, name = "menu1"), mapOf("keruyun_call" to "{\"entityid\":\"8802#newpos@x\"}"),
            screenFirst = true, ca = api.caCertificate)

        assertTrue(await(20000) { calls.isNotEmpty() })
        // Each batch's answer adds its dish; the menu is sent once the last batch is in.
        val units = calls.last().getJSONObject(0).getJSONArray("menu").getJSONObject(0).getJSONArray("units")
        // 1205 cents gives "12.05".
        assertEquals("12.05", units.getJSONObject(0).getString("price"))
        // s1 has no stock entry and stays "100".
        assertEquals("100", units.getJSONObject(0).getString("localValue"))
        // 900 cents gives "9", not "9.00", so this path drops trailing zeros, unlike the
        // two-decimal prices of the other menu path.
        assertEquals("9", units.getJSONObject(1).getString("price"))
        // s2's stock entry with residualDecimal 0 marks it sold out.
        assertEquals("0", units.getJSONObject(1).getString("localValue"))
        // Each detail request keeps only its JSON body after the opening brace, in the order the
        // requests were made.
        val batches = api.requests.filter { it.startsWith("POST /open/standard/dish/shop/listQueryDetailDish") }
            .map { it.substringAfter(" {") }
        // Six ids in batches of five give one batch of d1 to d5 and a second holding d6 alone.
        assertEquals(listOf("\"dishIds\":[\"d1\",\"d2\",\"d3\",\"d4\",\"d5\"]}", "\"dishIds\":[\"d6\"]}"), batches)
        assertTrue(api.requests.toString(), api.requests.any {
            // The shop id 8802 must reach the paging request.
            it.startsWith("POST /open/standard/dish/shop/pageQueryBaseDish") && it.contains("8802") })
    }
}
