// Test: QiMai's menu as MApplication registers it ("qimai_call" with "qimai_group_info", a "menu"
// screen): QiMaiOpenManager reads getItemList page by page (total 51 at 50 a page: pages 1 and 2) from
// the QiMai open API (the vendor stand-in over HTTPS, through netcore.loopback.hosts) and sends the
// items of all pages as {"menu":[..]}: a "团购" item is left out, a not-for-sale SKU is sold out ("0").
// First, QiMaiJsonParser with grant code VfkjhV2Poo joins each SKU's specs into one unit: two SKUs whose
// last spec is the same keep their own key and alias.
package com.dorsazo.callnum.qimai

import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.callnum.qimai.bean.QiMaiBodyData
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QiMaiMenuTest {
    private val host = "openapi.qmai.cn"
    private val api = StandInVendorApi(443, mapOf(
        "/v3/goods/item/getItemList" to "{\"code\":\"0\",\"data\":{\"total\":51,\"data\":[" +
            "{\"goodsId\":\"g1\",\"name\":\"Milk Tea\",\"status\":10,\"categoryList\":[{\"categoryId\":\"c1\",\"categoryName\":\"Tea\"}]," +
            "\"goodsSkuList\":[{\"skuId\":\"s1\",\"salePrice\":\"15\",\"clearStatus\":1,\"inventory\":10,\"skuItemList\":[]}]}," +
            "{\"goodsId\":\"g2\",\"name\":\"Coupon\",\"status\":10,\"categoryList\":[{\"categoryId\":\"c2\",\"categoryName\":\"团购\"}]," +
            "\"goodsSkuList\":[{\"skuId\":\"s2\",\"salePrice\":\"1\",\"clearStatus\":1,\"inventory\":10,\"skuItemList\":[]}]}," +
            "{\"goodsId\":\"g3\",\"name\":\"Lemon Tea\",\"status\":10,\"categoryList\":[{\"categoryId\":\"c1\",\"categoryName\":\"Tea\"}]," +
            "\"goodsSkuList\":[{\"skuId\":\"s3\",\"salePrice\":\"12\",\"clearStatus\":0,\"inventory\":10,\"skuItemList\":[]}]}]}}",
    ), listOf(host))

    @After
    fun stop() {
        api.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun itemPagesBecomeMenu() {
        QiMaiJsonParser.get().initQiMaiData(QiMaiBodyData("A1", "K1", "VfkjhV2Poo", "S1"))
        val sku = { id: String, spec: String, specId: Int -> "{\"skuId\":\"$id\",\"salePrice\":\"20\",\"clearStatus\":1,\"inventory\":5," +
            "\"skuItemList\":[{\"specValue\":\"$spec\",\"specValueId\":$specId},{\"specValue\":\"Large\",\"specValueId\":3}]}" }
        val units = QiMaiJsonParser.get().parserJson("[{\"goodsId\":\"g4\",\"name\":\"Latte\",\"status\":10," +
            "\"goodsSkuList\":[${sku("s4", "Hot", 1)},${sku("s5", "Iced", 2)}]}]")[0].units
        assertEquals(listOf("Hot+Large", "Iced+Large"), units.map { it.unitAliasName })
        assertNotEquals(units[0].unitKey, units[1].unitKey)

        System.setProperty("netcore.loopback.hosts", host)
        val calls = callsOf("qimai")
        startScreen(ScreenInfo(id = 1, name = "menu1"), mapOf("qimai_call" to "{\"entityid\":\"S1\"}",
            "qimai_group_info" to "{\"partner_rootstoreid\":\"G1\",\"partner_appid\":\"A1\",\"partner_appkey\":\"K1\"}"),
            screenFirst = true, ca = api.caCertificate)

        assertTrue(await(20000) { calls.isNotEmpty() })
        val menu = calls.last().getJSONObject(0).getJSONArray("menu")
        val names = (0 until menu.length()).map { menu.getJSONObject(it).getString("foodName") }
        assertEquals(listOf("Milk Tea", "Lemon Tea", "Milk Tea", "Lemon Tea"), names)
        val tea = menu.getJSONObject(0).getJSONArray("units").getJSONObject(0)
        assertEquals("15", tea.getString("price"))
        assertEquals("100", tea.getString("localValue"))
        assertEquals("0", menu.getJSONObject(1).getJSONArray("units").getJSONObject(0).getString("localValue"))
        assertTrue(api.requests.any { it.contains("\"pageNo\":1") && it.contains("\"shopCode\":\"S1\"") })
        assertTrue(api.requests.any { it.contains("\"pageNo\":2") })
    }
}
