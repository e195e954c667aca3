// Test: the TCSL module ("hdl", config key tcsl_config) as MApplication registers it: it asks the
// server for the screen's TCSL config, fetches the shop's items and featured promotions, caches
// them, and answers type=new,top (first promotion as "new", items ranked by summed sales).
package app.api

import host.await
import host.startScreen
import app.netcore.StandInNetCoreModule
import app.pos.PosManager
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.PosQueryRst
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosConfigTest {
    /**
     * The cloud answers three calls with fixed JSON. Item "a" appears twice, with quantities 3 and
     * 4, so summing per item id is exercised, and the only featured entry has std_price 12.5.
     */
    private val cloud = StandInCloud(0, mapOf(
        "get_screen_tcsl_config" to "{\"rst\":\"ok\",\"data\":[{\"tcsl_config\":{\"shop_id\":\"s1\",\"center_id\":\"c1\",\"access_key\":\"k\"}}]}",
        "get_tcsl_data" to "{\"rst\":\"ok\",\"data\":[{\"items\":[" +
            "{\"item_id\":\"a\",\"item_name\":\"奶茶\",\"last_qty\":3,\"last_price\":\"9\"}," +
            "{\"item_id\":\"b\",\"item_name\":\"蛋糕\",\"last_qty\":5,\"last_price\":\"12\"}," +
            "{\"item_id\":\"a\",\"item_name\":\"奶茶\",\"last_qty\":4,\"last_price\":\"9\"}]," +
            "\"featured\":[{\"item_name\":\"新品\",\"std_price\":12.5,\"big_pic_url\":\"u\"}]}]}",
        "report_tcsl_data" to "{\"rst\":\"ok\",\"data\":[{}]}",
    ))

    /**
     * Stops the cloud after each test so its port is released.
     */
    @After
    fun stopCloud() = cloud.stop()

    @Test
    fun cachesTcslDataAndAnswersNewAndTop() {
        // Listing gc.cloud.test here sends its requests to loopback, where the cloud listens on
        // cloud.port.
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test")
        // Epoch seconds one day ahead, the expiry given to the token below.
        val far = System.currentTimeMillis() / 1000 + 86400
        val netcore = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("token", "chat", far))
        }
        // The tcsl_config key in the screen config registers the module; shop_id "s1", checked at
        // the end, comes from the server's get_screen_tcsl_config answer, not from this "{}".
        startScreen(ScreenInfo(id = 42, name = "menu01", shopId = 7, shopName = "shop"), mapOf("tcsl_config" to "{}"),
            "menu-json", netcore = netcore)

        val manager = PosManager.getInstance()
        // Queries afresh on each call; singleOrNull and the safe cast give null until there is
        // exactly one PosQueryRst.
        fun rst() = manager.queryPos("q?pos=hdl&type=new,top").singleOrNull() as PosQueryRst?
        assertTrue(await(15000) { rst()?.data?.get("top")?.isNotEmpty() == true && rst()!!.data.containsKey("new") })
        val rst = rst()!!
        val promo = rst.data.getValue("new").single()
        assertEquals("0", promo.id)
        // std_price 12.5 comes back as "¥12.50", with two decimals and the currency sign.
        assertEquals("¥12.50", promo.json.getString("price"))
        assertEquals("new", promo.json.getString("type"))
        // Sales are summed per item id: 奶茶 (3+4) ranks before 蛋糕 (5).
        assertEquals(listOf("奶茶", "蛋糕"), rst.data.getValue("top").map { it.json.getString("name") })
        // saleCount holds the sums as text: 3+4 gives "7", and the single 5 gives "5".
        assertEquals(listOf("7", "5"), rst.data.getValue("top").map { it.json.getString("saleCount") })
        // Waits for a report_tcsl_data request to appear among the calls the cloud has recorded.
        assertTrue(await(10000) { cloud.calls.any { it.contains("report_tcsl_data") } })
        // The config is kept for the next start.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("pos_config", 0)
            .getString("tcsl_config", "")!!.contains("\"shop_id\":\"s1\""))
    }
}
