// Test: the price-mismatch report as MApplication joins it: PosV2CallNum ("super_menu_price") fetches
// the super-menu prices and the QiMai module ("qimai_call" on a "menu" screen) its menu from the
// QiMai gateway (the vendor stand-in over HTTPS, through netcore.loopback.hosts); CheckPriceHelper
// compares them (menu yuan to integer cents) and posts the differing SKU, from both sides, with the
// shop to the lookup's GC node.
package com.dorsazo.callnum.pos2

import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import host.await
import host.startScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckPriceReportTest {
    private val report = "/api/prm/goods/price_change_record/report"
    /**
     * The QiMai menu lists SKU s1 at salePrice "12.5" yuan, which becomes 1250 cents when
     * compared.
     */
    private val qimai = StandInVendorApi(443, mapOf("/v3/goods/item/getItemList" to
        "{\"code\":\"0\",\"data\":{\"total\":1,\"data\":[{\"goodsId\":\"p1\",\"name\":\"拿铁\",\"status\":10," +
        "\"categoryList\":[{\"categoryId\":\"c1\",\"categoryName\":\"咖啡\"}]," +
        "\"goodsSkuList\":[{\"skuId\":\"s1\",\"salePrice\":\"12.5\",\"clearStatus\":1,\"inventory\":9}]}]}}"),
        listOf("openapi.qmai.cn"))
    /**
     * Port 0 lets the server pick a free port, which is read back through cloud.port. The server
     * answers both the price file and the report path.
     */
    private val cloud = StandInVendorApi(0, mapOf(
        "/price.json" to "{\"prod_list\":[{\"spu_code\":\"p1\",\"spu_name\":\"拿铁\",\"sku_list\":" +
            "[{\"sku_code\":\"s1\",\"price\":1300,\"cup_size\":\"中杯\"}]}],\"cate_list\":[{\"cate_code\":\"c1\",\"cate_name\":\"咖啡\"}]}",
        report to "{\"code\":200}"))

    @After
    fun stop() {
        qimai.stop()
        cloud.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun mismatchedSkuIsReportedToGc() {
        // Both hosts, comma-separated, are routed to local servers: QiMai's gateway and the GC
        // host.
        System.setProperty("netcore.loopback.hosts", "openapi.qmai.cn,gc.pos2.test")
        val netcore = StandInNetCoreModule().apply {
            // The GC node in the lookup is where CheckPriceHelper posts its report, so it points
            // at the same server that serves the price file.
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.pos2.test:${cloud.port}")))
        }
        startScreen(ScreenInfo(id = 1, name = "menu01", shopId = 7, shopName = "shop"), mapOf(
            "super_menu_price" to "{\"price_url\":\"http://gc.pos2.test:${cloud.port}/price.json\"}",
            "qimai_call" to "{\"entityid\":\"E1\"}",
            "qimai_group_info" to "{\"partner_rootstoreid\":\"R1\",\"partner_appid\":\"A1\",\"partner_appkey\":\"K1\"}"),
            "menu-json", ca = qimai.caCertificate, netcore = netcore, modules = mapOf("im" to StandInImModule()))

        // The wait lasts up to 40 seconds, because the report is only sent after both the price
        // file and the QiMai menu have arrived.
        assertTrue(await(40000) { cloud.requests.any { it.startsWith("POST $report") } })
        // A recorded request reads as "METHOD path body", so taking the text after the second
        // space leaves the JSON body.
        val body = JSONObject(cloud.requests.first { it.startsWith("POST $report") }.substringAfter(' ').substringAfter(' '))
        assertEquals(7, body.getInt("shop_id"))
        assertEquals("shop", body.getString("shop_name"))
        val item = body.getJSONArray("data").getJSONObject(0)
        assertEquals("p1", item.getString("spu_code"))
        // s1 is 1300 cents in the price file but 12.5 yuan, or 1250 cents, in the QiMai menu. That
        // difference is why the SKU is reported from both sides.
        assertEquals(1300, item.getJSONArray("json_sku_list").getJSONObject(0).getInt("price"))
        assertEquals(1250, item.getJSONArray("api_sku_list").getJSONObject(0).getInt("price"))
    }
}
