// Test: the super-menu price module as MApplication registers it (PosV2CallNum.get(), key
// "super_menu_price"): it fetches the price file from the config's price_url (a host listed in
// netcore.loopback.hosts, served by an HTTP stand-in) and reports it with the group-buy,
// merchandise and bakery products and categories left out.
package com.dorsazo.callnum.pos2

import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import app.pos.StandInLanPos
import app.screen.StandInScreenModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import host.await
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosV2CallNumTest {
    private val prices = StandInLanPos(0, mapOf("/price.json" to
        "{\"prod_list\":[{\"spu_code\":\"p1\",\"spu_name\":\"拿铁\"},{\"spu_code\":\"p2\",\"spu_name\":\"团购拿铁\"}]," +
        "\"cate_list\":[{\"cate_code\":\"c1\",\"cate_name\":\"咖啡\"},{\"cate_code\":\"c2\",\"cate_name\":\"周边\"}]}"))

    @After
    fun stop() {
        prices.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun priceFileIsFetchedAndFiltered() {
        System.setProperty("netcore.loopback.hosts", "price.pos2.test")
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "posV2") calls.add(callInfo)
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 1, name = "menu01", shopId = 7)
            screenApi = "menu-json"
            config = ConfigInfo(1, mapOf("super_menu_price" to
                "{\"price_url\":\"http://price.pos2.test:${prices.port}/price.json\"}"))
        }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(),
            mapOf("screen" to screen, "im" to StandInImModule()))

        assertTrue(await(30000) { calls.isNotEmpty() })
        val root = calls.last().getJSONObject(0)
        assertEquals(1, root.getJSONArray("prod_list").length())
        assertEquals("拿铁", root.getJSONArray("prod_list").getJSONObject(0).getString("spu_name"))
        assertEquals(1, root.getJSONArray("cate_list").length())
        assertEquals("咖啡", root.getJSONArray("cate_list").getJSONObject(0).getString("cate_name"))
    }
}
