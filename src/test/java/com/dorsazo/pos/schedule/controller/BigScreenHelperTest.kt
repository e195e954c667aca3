// Test: with the table MApplication's screen listener hands TableDataStore (shop 7, "Lobby shop"), BigScreenHelper polls the
// shop-affairs API (stand-in on 443, HTTPS, its root CA handed out by the companion stand-in) and hands its listener the
// table status: the API's table list with the shop name and code 200.
package com.dorsazo.pos.schedule.controller

import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.data.ScreenInfo
import com.dorsazo.pos.schedule.StandInHeatmapBackend
import host.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BigScreenHelperTest {
    /**
     * The backend serves HTTPS on 443 with canned replies for two paths. Only the table-list reply
     * is checked below.
     */
    private val api = StandInHeatmapBackend(443, mapOf(
        "/api/hsc/shop/affair/shop/table/allTable" to """[{"tableCode":"T1","tableStatus":"1"}]""",
        "/api/hsc/shop/affair/shop/table/bigScreen" to """{"openTables":1}"""))

    @After
    fun stop() = api.stop()

    @Test
    fun tableStatusOfTheScreensShop() {
        System.setProperty("netcore.loopback.hosts", "iems-api.restaurant.example")
        // Statuses may be delivered from other threads, hence the synchronized list.
        val statuses = Collections.synchronizedList(ArrayList<JSONObject>())
        // The listener is added before the install so no status is missed.
        BigScreenHelper.getInstance().addListener(object : BigScreenHelper.BigScreenListener {
            override fun onStatistics(text: String) {}
            override fun onTableStatus(text: String) { statuses.add(JSONObject(text)) }
        })
        // The backend's root CA is handed out under "shop-api-root" so the HTTPS connection to it
        // can be verified.
        val netcore = StandInNetCoreModule().apply { files["shop-api-root"] = api.rootCa }
        val screen = StandInScreenModule().apply {
            // shopId 7 and shopName "Lobby shop" are what the status below is expected to carry.
            screenInfo = ScreenInfo(id = 42, name = "lobby", shopId = 7, shopName = "Lobby shop")
            screenApi = "lobby"
        }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, netcore, mapOf("screen" to screen))

        // Polling runs in the background, so the test waits for a status with code 200 and a data
        // field; other statuses are skipped.
        assertTrue(await { statuses.any { it.optInt("code") == 200 && it.has("data") } })
        val status = statuses.first { it.optInt("code") == 200 && it.has("data") }
        assertEquals("T1", status.getJSONArray("data").getJSONObject(0).getString("tableCode"))
        assertEquals("Lobby shop", status.getString("shopName"))
        // startsWith allows for a query string after the path.
        assertTrue(api.requests.any { it.startsWith("/api/hsc/shop/affair/shop/table/allTable") })
    }
}
