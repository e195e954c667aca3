// Test: the HuKu module as MApplication registers it ("huku_call" with huku_group_info) on a "menu"
// screen, through the HuKu cloud gateway (the vendor stand-in over HTTPS, through
// netcore.loopback.hosts): CbdMiddlePlatformHelper gets the oauth2 token, the sold-out list, the
// POS menu file's address and the file, and MiniProgramHelper the mini-program prices; the menu sent
// keeps the "sku" goods only, marks the sold-out spec "0" and carries the mini-program price.
package com.dorsazo.callnum.hukupos

import android.os.Looper
import app.im.StandInImModule
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HuKuCloudMenuTest {
    /**
     * This host is put in the loopback list below, so every gateway call reaches the local server.
     */
    private val host = "open-gateway.shuxinyc.shop"
    /**
     * The mini-program data names the same food as the menu file and gives unit key k2 an
     * appExclusivePrice of "10".
     */
    private val mini = "[{\"foodKey\":\"f1\",\"foodName\":\"奶茶\",\"units\":[{\"unit\":\"中杯\",\"unitKey\":\"k2\",\"appExclusivePrice\":\"10\"}]}]"
    /**
     * The map is kept mutable so the sold-out answer can be swapped later in the test. The
     * sold-out list names goods by goods name and spec name with status "0", and the menu file
     * holds one "sku" goods with specs k1 at 15 and k2 at 12, plus one "combo" goods.
     */
    private val answers = mutableMapOf(
        "/oauth2/token" to "{\"code\":0,\"data\":{\"access_token\":\"T1\"}}",
        "/md-goods-estimate-api/goods/estimate/query" to "{\"code\":0,\"data\":[{\"goodsName\":\"奶茶\",\"specName\":\"大杯\",\"status\":\"0\"}]}",
        "/hll-basic-info-api/feign/shop/menu/getPOSUrl" to "{\"code\":0,\"data\":\"https://$host/oss/menu.json\"}",
        "/oss/menu.json" to "[{\"groupShopType\":\"sku\",\"classifyCode\":1,\"classifyName\":\"茶\",\"spuId\":\"f1\",\"name\":\"奶茶\"," +
            "\"menuGoodsSpecList\":[{\"skuId\":\"k1\",\"name\":\"大杯\",\"generalPrice\":\"15\"},{\"skuId\":\"k2\",\"name\":\"中杯\",\"generalPrice\":\"12\"}]}," +
            "{\"groupShopType\":\"combo\",\"spuId\":\"f2\",\"name\":\"套餐\",\"menuGoodsSpecList\":[]}]",
        "/horizontal-alliances/menuScreen/exclusivePrice" to "{\"code\":0,\"data\":${JSONObject.quote(mini)}}",
    )
    private val gateway = StandInVendorApi(443, answers, listOf(host))

    /**
     * The property is cleared along with the server so later tests in the same JVM resolve names
     * as usual.
     */
    @After
    fun stop() {
        gateway.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    /**
     * This returns the units of the first call's menu only when that menu holds exactly the one
     * expected food. A missing menu, a menu still holding the combo, or any other food gives null.
     */
    private fun units(call: JSONArray): JSONArray? {
        val menu = call.optJSONObject(0)?.optJSONArray("menu") ?: return null
        return if (menu.length() == 1 && menu.getJSONObject(0).optString("foodName") == "奶茶")
            menu.getJSONObject(0).optJSONArray("units") else null
    }

    @Test
    fun cloudMenuWithSoldOutAndMiniProgramPrice() {
        // The gateway host and the broadcast address both go into the loopback list.
        System.setProperty("netcore.loopback.hosts", "$host,255.255.255.255")
        // The hub names HuKu's calls "pelvatix".
        val calls = callsOf("pelvatix")
        // The group info supplies the ids and app credentials the cloud requests use. The CA lets
        // the gateway's HTTPS certificate be accepted.
        startScreen(ScreenInfo(id = 1, name = "menu01", shopId = 7), mapOf("huku_call" to "{\"entityid\":\"S1\"}", "huku_group_info" to
            "{\"groupid\":\"G1\",\"brandId\":\"B1\",\"channelCode\":\"C1\",\"appid\":\"A1\",\"appsecret\":\"K1\"}"),
            "menu-json", ca = gateway.caCertificate, modules = mapOf("im" to StandInImModule()))

        // Earlier calls may lack the mini-program price, so the test waits for one whose units
        // include miniProgramPrice "10". That only appears after the exclusivePrice request has
        // answered.
        assertTrue(await(40000) { calls.any { u -> units(u)?.let { (0 until it.length()).any { i ->
            it.getJSONObject(i).optString("miniProgramPrice") == "10" } } == true } })
        // The latest call with a complete menu is the one checked.
        val got = units(calls.last { units(it) != null })!!
        // Units are keyed by unitKey because their order is not asserted.
        val byKey = (0 until got.length()).map { got.getJSONObject(it) }.associateBy { it.getString("unitKey") }
        // k1 is the sold-out spec, so its localValue is "0", while its price stays the menu file's
        // generalPrice of 15.
        assertEquals("0", byKey["k1"]!!.getString("localValue"))
        assertEquals("15", byKey["k1"]!!.getString("price"))
        // k2 is not sold out, so it keeps localValue "100", and it gains the mini-program price
        // from the exclusivePrice answer.
        assertEquals("100", byKey["k2"]!!.getString("localValue"))
        assertEquals("10", byKey["k2"]!!.getString("miniProgramPrice"))

        // The next sold-out poll, now also listing 中杯, marks that spec "0" on the menu sent.
        answers["/md-goods-estimate-api/goods/estimate/query"] = "{\"code\":0,\"data\":[{\"goodsName\":\"奶茶\",\"specName\":\"大杯\",\"status\":\"0\"}," +
            "{\"goodsName\":\"奶茶\",\"specName\":\"中杯\",\"status\":\"0\"}]}"
        // Moving the main looper's clock ahead by 160 seconds lets the delayed sold-out poll come
        // due without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160))
        // Every unit, k1 and now k2 as well, must read "0" in the latest full menu.
        assertTrue(await(20000) { units(calls.last { units(it) != null })!!.let { u -> (0 until u.length()).all {
            u.getJSONObject(it).getString("localValue") == "0" } } })
    }
}
