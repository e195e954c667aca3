// Test: the Meituan module as MApplication registers it, on a "menu" screen: over HTTPS to the
// open-API cloud (its hosts resolved to the stand-in through netcore.loopback.hosts) it finds the
// store's org, reads the stock and the goods, and publishes the menu (prices in yuan, sold-out unit)
// to the hub. On a "topmenu" screen it also finds the LAN POS, and the POS's ORDER_CART_CHANGED
// message fills the order beside the menu. The discount and dish-sale queries (nothing in the
// program calls them yet) read the same cloud.
package com.dorsazo.callnum.meituan

import app.meituan.StandInMeituanCloud
import app.meituan.StandInMeituanPos
import apirequest.ResultCallback
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import com.dorsazo.callnum.meituan.menu.QueryDiscountApi
import com.dorsazo.callnum.meituan.menu.QueryDishSaleApi
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import java.io.File
import com.dorsazo.data.ScreenInfo
import host.await
import host.awaitPortFree
import host.awaitUdpPortFree
import host.callsOf
import host.startScreen
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeiTuanMenuTest {
    /**
     * The first answer maps merchant M1 to orgId 12, the id the stock, goods, campaign and
     * dish-sale queries use and the id the POS below is built with. In the goods answer, basePrice
     * and memberPrice are in cents and become yuan strings on the hub: 1200 gives "12", 1505 gives
     * "15.05" and 1300 gives "13".
     */
    private val cloud = StandInMeituanCloud(443).apply {
        answer("/rms/base/v1/auth/resources/poi/get", "{\"code\":\"OP_SUCCESS\",\"data\":{\"totalCount\":1,\"pageNo\":1,\"pageSize\":20," +
            "\"items\":[{\"merchantNo\":\"M1\",\"orgId\":12,\"rootOrgId\":99}]}}")
        // Only SKU 501 has a stock row, with stock 0, so its unit is published with localValue
        // "0". SKU 502 has no row and keeps "100".
        answer("/rms/solution/api/v1/poi/item/stockquery", "{\"code\":\"OP_SUCCESS\",\"data\":[{\"skuId\":501,\"stock\":0}]}")
        answer("/rms/pos/api/v2/poi/goods/query", "{\"code\":\"OP_SUCCESS\",\"data\":{\"goodsList\":[{\"id\":1,\"categoryId\":2,\"name\":\"Tea\"," +
            "\"poiSpuPriceTOs\":[{\"id\":501,\"specName\":\"M\",\"basePrice\":1200,\"price\":1100}," +
            "{\"id\":502,\"specName\":\"L\",\"basePrice\":1505,\"price\":1400,\"memberPrice\":1300}]}]}}")
        // The first campaign has status 1, so it is running; its SKU 502 has rate 0, which falls
        // outside 1..100 and is dropped. The second campaign has status 2, so the whole campaign
        // is ignored, and only 501 remains, at 85/100 = 0.85.
        answer("/rms/pos/api/v2/poi/promotions/campaigns/query", "{\"code\":\"OP_SUCCESS\",\"data\":{\"campaignList\":[" +
            "{\"status\":1,\"goodsSkuList\":[{\"id\":501,\"discountRate\":85},{\"id\":502,\"discountRate\":0}]}," +
            "{\"status\":2,\"goodsSkuList\":[{\"id\":503,\"discountRate\":50}]}]}}")
        answer("/rms/data/api/v1/poi/dish_sale/query", "{\"code\":\"OP_SUCCESS\",\"data\":{\"items\":[{\"skuId\":501,\"count\":7}]}}")
    }
    /**
     * Kotlin initializes properties in declaration order, so these port waits run before pos binds
     * 8008, 3028 and 3029. The && stops at the first port that stays busy.
     */
    private val portsFree = awaitUdpPortFree(8008) && awaitPortFree(3028) && awaitPortFree(3029)
    /**
     * The merchant M1 and org 12 here match the cloud's poi/get answer, so the module connects to
     * this POS.
     */
    private val pos = StandInMeituanPos("M1", 12, "Demo", 3028, 8008, 3029).apply {
        answer("/api/monitor/alive", "{\"code\":0}")
    }

    @After
    fun stop() {
        // Both servers are stopped after every test, whether or not it passed, so the ports are
        // free for the next test class.
        cloud.stop()
        pos.stop()
    }

    @Test
    fun menuFromTheCloudAndOrderFromThePosReachTheHub() {
        System.setProperty("netcore.loopback.hosts", "api-open-cater.meituan.com")
        val app = RuntimeEnvironment.getApplication()
        // The cache file is written before the screen starts, so the module finds a stored
        // merchant and POS token for M1 on its first read.
        File(app.filesDir, "meituan_cache.txt").writeText("{\"merchantNo\":\"M1\",\"authToken\":\"pos-token\"}")
        val menus = callsOf("meituan")
        // The "topmenu" name makes the module look for the LAN POS as well as the menu. The
        // entityid M1 selects the store whose org the cloud lookup returns.
        startScreen(ScreenInfo(id = 6, name = "topmenu01"), mapOf(
            "meituan_call" to "{\"entityid\":\"M1\"}",
            "partroot_token" to "{\"partroot_token\":\"group-token\"}",
        ), "call-json")

        // The hub may publish before the menu arrives, so the wait checks every call for a menu
        // key, not just the first one.
        assertTrue(await(30000) { menus.any { it.getJSONObject(0).has("menu") } })
        val units = menus.last { it.getJSONObject(0).has("menu") }.getJSONObject(0).getJSONArray("menu")
            .getJSONObject(0).getJSONArray("units")
        // The first unit (SKU 501) shows basePrice 1200 as "12" and stock 0 as "0". The second
        // unit (SKU 502) has no stock row and shows "100".
        assertEquals("12", units.getJSONObject(0).getString("price"))
        assertEquals("0", units.getJSONObject(0).getString("localValue"))
        assertEquals("15.05", units.getJSONObject(1).getString("price"))
        assertEquals("13", units.getJSONObject(1).getString("vipPrice"))
        assertEquals("100", units.getJSONObject(1).getString("localValue"))
        // The org lookup must come first, because every later query needs the orgId it returns.
        assertTrue(cloud.requests[0].startsWith("/rms/base/v1/auth/resources/poi/get biz="))

        // The POS's cart message: type 1 carries the order, which goes out beside the menu.
        assertTrue(await(30000) { pos.socketIo.awaitConnected(1) })
        await(1000) { false } // the SDK adds its message handler right after connecting
        val cart = "{\"vipName\":\"Li\",\"orderData\":[{\"foodName\":\"Tea\",\"foodNumber\":\"2\"}]}"
        // The data field is itself a JSON string, and its inner type 1 marks a cart that carries
        // an order. The poiId 12 matches the org the POS was built with.
        pos.socketIo.emit("message", org.json.JSONObject().put("msgType", "ORDER_CART_CHANGED").put("msgId", "1").put("poiId", 12)
            .put("data", org.json.JSONObject().put("type", 1).put("data", cart).toString()).toString(), true)
        // Only the latest publish is checked, because the order is sent again together with the
        // menu, not on its own.
        assertTrue(await(20000) { menus.last().getJSONObject(0).optJSONObject("order")?.has("vipName") == true })
        val shown = menus.last().getJSONObject(0)
        assertEquals("Li", shown.getJSONObject("order").getString("vipName"))
        assertEquals("Tea", shown.getJSONObject("order").getJSONArray("orderData").getJSONObject(0).getString("foodName"))
        assertTrue(shown.has("menu"))

        // Discounts: only running campaigns (status 1) and rates 1..100, as fractions.
        var discounts: HashMap<Long, Double>? = null
        var sales: JSONArray? = null
        // Both requests are started from the main task and run on App.apiTask. Their callbacks
        // write to the local variables that the await below polls.
        App.mainTask.postTask(Func0Task {
            QueryDiscountApi("group-token", 12).makeRequest(ResultCallback<HashMap<Long, Double>, NetCoreException> { r, _ -> discounts = r },
                App.apiTask, ApiRequest.NO_RETRY)
            QueryDishSaleApi("group-token", 12).makeRequest(ResultCallback<JSONArray, NetCoreException> { r, _ -> sales = r },
                App.apiTask, ApiRequest.NO_RETRY)
        })
        assertTrue(await(20000) { discounts != null && sales != null })
        // Only 501 → 0.85 survives: 502's rate 0 is out of range, and 503 belongs to a campaign
        // with status 2.
        assertEquals(mapOf(501L to 0.85), discounts)
        assertEquals(7, sales!!.getJSONObject(0).getInt("count"))
        // The dish-sale query asks for up to 300 items per page.
        assertTrue(cloud.requests.any { it.startsWith("/rms/data/api/v1/poi/dish_sale/query biz=") && it.contains("\"pageSize\":300") })
    }
}
