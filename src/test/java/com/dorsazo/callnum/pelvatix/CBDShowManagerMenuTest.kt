// Test: CBDShowManager on a "menu" screen finds the HLL POS by its UDP broadcast, polls sold-out,
// then the menu, and the current order, and publishes menu and order in one object. (Its own class:
// CBDShowManager is a singleton holding the ScreenClient2 of the run that made it.)
package com.dorsazo.callnum.pelvatix

import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.callnum.pelvatix.menu.CBDShowManager
import com.dorsazo.data.ScreenInfo
import host.await
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CBDShowManagerMenuTest {
    @Test
    fun menuScreenPublishesMenuAndCurrentOrder() {
        // The empty sold-out list leaves every unit unmarked. The current order's single line
        // fills the non-empty "order" list that the wait below looks for.
        val pos = StandInHllPos(mapOf(
            "/saas/openapi/getsoldoutfoodlst" to "{\"code\":\"000\",\"data\":{\"foodLst\":[]}}",
            "/saas/openapi/getbasicinfo" to "{\"code\":\"000\",\"data\":{\"foodList\":[{\"foodName\":\"Tea\"," +
                "\"foodCategoryName\":\"X\",\"units\":[{\"unitKey\":\"k1\",\"unit\":\"M\",\"price\":\"12\"}]}]}}",
            "/saas/openapi/getcurrentorder" to "{\"code\":\"000\",\"data\":{\"foodAmount\":12,\"foodLst\":[" +
                "{\"foodName\":\"Tea\",\"foodNumber\":\"1\",\"unit\":\"M\",\"foodDiscountRate\":1," +
                "\"foodProPrice\":12,\"foodVipPrice\":12,\"foodPayPrice\":12}],\"promotionAmount\":0," +
                "\"realAmount\":12,\"paidAmount\":0}}",
        ))
        val menus = ArrayList<JSONArray>()
        // The screen name "menu01" makes CBDShowManager poll the menu and the order instead of the
        // calls.
        val screen = StandInScreenModule().apply { screenInfo = ScreenInfo(id = 1, name = "menu01"); screenApi = "menu01" }
        // NetCore is installed with the screen module before CBDShowManager.get(), because the
        // singleton keeps the ScreenClient2 of the first run that creates it.
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(), mapOf("screen" to screen))
        val manager = CBDShowManager.get()
        manager.addCBDShowListener(object : CBDShowManager.CBDShowListener {
            override fun showCallData(c: JSONArray) {}
            // The array is copied through its JSON text, so a later change to m by the manager
            // cannot alter the entries already collected.
            override fun showMenuData(m: JSONArray) { menus.add(JSONArray(m.toString())) }
            override fun onStatusMessage(code: Int, message: String) {}
            override fun onStatistics(type: Int, code: Int) {}
        })
        manager.start()
        try {
            assertTrue(menus.toString(), await(30000) {
                // The POS announces its host only while it has received no request; once it has
                // been polled, the announcements stop.
                if (pos.asked.isEmpty()) pos.announceHost()
                // A menu stored by an earlier run comes first, with an empty order list.
                menus.any { (it.getJSONObject(0).optJSONArray("order")?.length() ?: 0) > 0 && it.getJSONObject(0).has("menu") }
            })
            // The wait has just passed on a publish with both a menu and a non-empty order, so the
            // last entry holds both.
            val shown = menus.last().getJSONObject(0)
            assertEquals("Tea", shown.getJSONArray("menu").getJSONObject(0).getString("foodName"))
            // The sold-out list is asked for before the menu, so the menu can be marked with it.
            assertTrue(pos.asked.indexOf("/saas/openapi/getsoldoutfoodlst") < pos.asked.indexOf("/saas/openapi/getbasicinfo"))
        } finally {
            // Stopping in finally means the singleton does not keep polling into other tests when
            // an assertion fails.
            manager.onStop()
            pos.stop()
        }
    }
}
