// Test: KeRuYun's menu as MApplication registers it (KeRuYunCallNum, "keruyun_call", a "menu" screen):
// MenuApiManager gets the shop's token, lists the dish ids (dishMenu) and fetches those dishes
// (dishMenuByIds) from the KeRuYun open API (the vendor stand-in over HTTPS, through
// netcore.loopback.hosts); prices in cents become yuan, a type-4 attr adds its reprice as a unit,
// and clearStatus 2 marks the unit sold out ("0").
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
class KeRuYunMenuTest {
    private val host = "openapi.keruyun.com"
    /**
     * The token, the dish ids 11 and 12, and then the two dishes are answered. Latte costs 1250
     * cents with clearStatus 1. Tea costs 1000 cents with clearStatus 2 and a type-4 attr "Large"
     * with reprice 205.
     */
    private val api = StandInVendorApi(443, mapOf(
        "/open/v1/token/get" to "{\"result\":{\"token\":\"tk1\"}}",
        "/open/v1/cater/dish/dishMenu" to "{\"code\":0,\"result\":{\"dishTOList\":[{\"id\":11},{\"id\":12}]}}",
        "/open/v1/cater/dish/dishMenuByIds" to "{\"code\":0,\"result\":[" +
            "{\"id\":11,\"name\":\"Latte\",\"price\":1250,\"unit\":\"cup\",\"unitId\":3,\"clearStatus\":1," +
            "\"categorys\":[{\"categoryId\":5,\"categoryName\":\"Coffee\"}],\"attrs\":[]}," +
            "{\"id\":12,\"name\":\"Tea\",\"price\":1000,\"clearStatus\":2," +
            "\"categorys\":[{\"categoryId\":6,\"categoryName\":\"Tea\"}],\"attrs\":[{\"id\":7,\"type\":4,\"name\":\"Large\",\"reprice\":205}]}]}",
    ), listOf(host))

    /**
     * The property is cleared so later tests in the same JVM resolve names as usual.
     */
    @After
    fun stop() {
        api.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun tokenDishIdsAndDishesBecomeMenu() {
        System.setProperty("netcore.loopback.hosts", host)
        val calls = callsOf("keruyun")
        // The part before "@" is the shop id.
        startScreen(ScreenInfo(id = 1, name = "menu1"), mapOf("keruyun_call" to "{\"entityid\":\"8801@x\"}"),
            screenFirst = true, ca = api.caCertificate)

        // The menu goes out once all three requests have answered, within 20 s.
        assertTrue(await(20000) { calls.isNotEmpty() })
        // The menu sits in the first object of the latest call.
        val menu = calls.last().getJSONObject(0).getJSONArray("menu")
        val dishes = (0 until menu.length()).map { menu.getJSONObject(it) }
        val latte = dishes.first { it.getString("foodName") == "Latte" }.getJSONArray("units").getJSONObject(0)
        // 1250 cents gives "12.50", with two decimals kept.
        assertEquals("12.50", latte.getString("price"))
        // clearStatus 1 leaves the unit available as "100".
        assertEquals("100", latte.getString("localValue"))
        // Tea's first unit is the type-4 attr rather than the dish's own unit.
        val large = dishes.first { it.getString("foodName") == "Tea" }.getJSONArray("units").getJSONObject(0)
        assertEquals("Large", large.getString("unit"))
        // The attr's unit price is the dish price plus the reprice: 1000 + 205 = 1205 cents, shown
        // as "12.05".
        assertEquals("12.05", large.getString("price"))
        // Tea's clearStatus 2 makes this unit sold out.
        assertEquals("0", large.getString("localValue"))
        // dishMenuByIds is posted with the ids from dishMenu as a JSON array, in their listed
        // order, along with the shop id 8801.
        assertTrue(api.requests.toString(), api.requests.any {
            it.startsWith("POST /open/v1/cater/dish/dishMenuByIds") && it.contains("[11,12]") && it.contains("8801") })
    }
}
