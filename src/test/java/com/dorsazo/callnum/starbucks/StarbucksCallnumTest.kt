// Test: the Starbucks price module as MApplication registers it: with a "starbucks" env and the
// dmb_store_price/dmb_prod_soldout config it fetches the price file and pushes the in-range prices,
// and when the price window ends it pushes an empty list. A new config starts it again, its change
// history (console "starbucks history") held once; a sold-out IM push then reaches it once.
package com.dorsazo.callnum.starbucks

import com.dorsazo.callnum.StandInVendorApi
import host.await
import host.callsOf
import host.startScreen
import android.os.Looper
import app.im.StandInImModule
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.shell.StandInShellModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StarbucksCallnumTest {
    private val now = System.currentTimeMillis()
    private val files = mapOf(
        "/price" to "{\"prodList\":[{\"spuCode\":\"p\",\"spuName\":\"拿铁\",\"priceList\":[{\"price\":32," +
            "\"pricePosTimeBegin\":${now - 3600000},\"pricePosTimeEnd\":${now + 10000}}]}]}",
        "/soldout" to "[]",
    )
    // The price server: serves the plain (unencrypted) price and sold-out files.
    private val server = StandInVendorApi(0, files)

    @After
    fun stop() = server.stop()

    private fun logs(start: String) = ShadowLog.getLogsForTag("StarbucksCallnum").filter { it.msg.startsWith(start) }


    @Test
    fun priceFileBecomesOneProductWithItsPrice() {
        val base = "http://127.0.0.1:${server.port}"
        val calls = callsOf("starbucks")
        val im = StandInImModule()
        val shell = StandInShellModule()
        val config = mapOf(
            "dmb_store_price" to "{\"price_url\":\"$base/price\"}",
            "dmb_prod_soldout" to "{\"data_url\":\"$base/soldout\"}",
        )
        val screen = startScreen(ScreenInfo(id = 1, name = "menu", envToken = "starbucks-sh-01"), config, "menu-json",
            modules = mapOf("im" to im, "shell" to shell))

        assertTrue(await(10000) { calls.isNotEmpty() })
        val products = calls.last()
        assertEquals(1, products.length())
        val product = products.getJSONObject(0)
        assertEquals("拿铁", product.getString("name"))
        assertEquals("p", product.getString("id"))
        assertEquals("32.0", product.getJSONArray("prices").getJSONObject(0).getString("price"))

        // The window's end is the next check point: passing it takes the price off.
        assertTrue(await(30000) { calls.last().length() == 0 })

        // A new config starts the module again; a sold-out push still reaches it once, not once per start.
        screen.pushConfig(ConfigInfo(2, config))
        assertTrue(await { logs("inited with").size == 2 })
        // The second start reloads the stored history in place of the one held, not beside it: one fetch, one entry each.
        val id = shell.execute("t", "starbucks", arrayOf("history", "-c", "5"))
        assertTrue(await { shell.published.any { it[1] == id } })
        val history = shell.published.first { it[1] == id }[3] as String
        assertEquals(2, history.lines().count { it.startsWith("  ") })
        assertTrue(await { im.callback != null })
        assertTrue(im.receive("cloud", "[@ds_control@][[##json##:{\"cmd\":\"dmb_prodsoldout_data_ch\"}]]"))
        assertTrue(await { logs("recheckPrice[im]").isNotEmpty() })
        assertEquals(1, logs("recheckPrice[im]").size)
    }
}
