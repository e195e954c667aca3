// Test: the ShuYi module as MApplication registers it (key "shuyi_call_config", a "menu" screen):
// with no LAN POS it logs in to the cloud gateway (the vendor stand-in over HTTPS, through
// netcore.loopback.hosts) and sends its menu parsed into units; once a LAN POS answers the UDP
// search the cloud helper stops and the POS's sold-out-then-allfood menu is sent instead (the
// sold-out map going with the allfood request), and on the POS's order push (9992) its current
// order goes out with the menu.
package callnum3

import app.im.StandInImModule
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.callnum.hukupos.StandInShuTuoPos
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.lockPort
import host.startScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShuyiCallnumModuleTest {
    private val host = "scrm-ids-gw.brand.example"
    /**
     * Port 443 plus the host list let the program reach this server by hostname; login returns
     * token T1, and the menu endpoint returns one item with a single sold-out sku priced 12.5.
     */
    private val cloud = StandInVendorApi(443, mapOf(
        "/api/auth/auth/login" to "{\"status\":\"1\",\"data\":{\"username\":\"u\",\"token\":\"T1\",\"expireIn\":7200}}",
        "/api/item-third/shopLib/item/getShopItemsByShopAndChannelCode" to "{\"resultMsg\":\"success\",\"data\":{\"menu\":" +
            "{\"category\":[{\"items\":[{\"category\":{\"categoryCode\":\"c1\",\"categoryName\":\"茶\"},\"itemCode\":\"i1\"," +
            "\"name\":\"清茶\",\"isSelf\":true,\"skuGroup\":{\"skus\":[{\"name\":\"大杯\",\"skuCode\":\"s1\",\"price\":12.5," +
            "\"isSelf\":true,\"isSoldout\":true}]}}]}]}}}",
    ), listOf(host))
    /**
     * Created only after the cloud step passes, so stop has to allow null.
     */
    private var pos: StandInShuTuoPos? = null

    @After
    fun stop() {
        cloud.stop()
        pos?.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    /**
     * Gives null when a call has no menu array or it is empty, so the await predicates can test
     * any call.
     */
    private fun menuName(call: JSONArray) =
        call.getJSONObject(0).optJSONArray("menu")?.optJSONObject(0)?.optString("foodName")

    @Test
    fun cloudMenuThenLanPosTakesOver() {
        // The broadcast address is routed to loopback as well, so the program's UDP search for a
        // POS reaches the local one.
        System.setProperty("netcore.loopback.hosts", "$host,255.255.255.255")
        val calls = callsOf("shuyiPos")
        startScreen(ScreenInfo(id = 1, name = "menu01", shopId = 7), mapOf("shuyi_call_config" to "{\"entityid\":\"S1\"}"),
            "menu-json", ca = cloud.caCertificate, modules = mapOf("im" to StandInImModule()))

        assertTrue(await(30000) { calls.any { menuName(it) == "清茶" } })
        // Picks the first call carrying the cloud item, even if later calls have already replaced
        // it.
        val unit = calls.first { menuName(it) == "清茶" }.getJSONObject(0).getJSONArray("menu")
            .getJSONObject(0).getJSONArray("units").getJSONObject(0)
        assertEquals("12.5", unit.getString("price"))
        // The sku is marked sold out, so its localValue is 0 even though it has a price.
        assertEquals("0", unit.getString("localValue"))
        assertTrue(cloud.requests.first().startsWith("POST /api/auth/auth/login"))
        // Login comes first; the last request, the menu fetch, sends the configured entity id S1
        // as shopUniqueCode.
        assertTrue(cloud.requests.last().contains("\"shopUniqueCode\":\"S1\""))

        // Both test JVMs may run a shuTuo POS on the fixed UDP port.
        lockPort(28422)
        // Each reply field wraps its payload as a quoted JSON string, so the program must parse it
        // a second time.
        pos = StandInShuTuoPos(28422, mapOf(
            "getsoldout" to "{\"code\":\"000\",\"soldout\":${JSONObject.quote("{\"s1\":\"0\"}")}}",
            "allfood" to "{\"code\":\"000\",\"allfood\":${JSONObject.quote("[{\"foodName\":\"乌龙\"}]")}}",
            "getcurrentorder" to "{\"code\":\"000\",\"order\":${JSONObject.quote("[{\"orderNo\":\"A5\"}]")}}"))
        // The long timeout covers finding the POS by UDP search and stopping the cloud helper
        // before the POS menu replaces the cloud one.
        assertTrue(await(40000) { calls.isNotEmpty() && menuName(calls.last()) == "乌龙" })
        assertTrue(pos!!.asked.containsAll(listOf("getsoldout", "allfood")))
        // The map returned by getsoldout travels in the allfood request body, so getsoldout must
        // be asked first.
        assertTrue(pos!!.bodies["allfood"]!!.contains("\"s1\":\"0\""))
        // After the 9992 push, the await below needs the POS's current order to go out next to the
        // menu.
        pos!!.push(9992)
        assertTrue(await(20000) { calls.last().getJSONObject(0).optJSONArray("order")?.optJSONObject(0)?.optString("orderNo") == "A5" })
    }
}
