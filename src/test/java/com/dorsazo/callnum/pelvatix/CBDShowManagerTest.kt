// Test: CBDShowManager on a "call" screen finds the HLL POS by its UDP broadcast and publishes the
// called and waiting numbers of the POS's KDS answer.
package com.dorsazo.callnum.pelvatix

import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.callnum.pelvatix.menu.CBDShowManager
import com.dorsazo.data.ScreenInfo
import host.await
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CBDShowManagerTest {
    /**
     * These lists and the listener belong to one test instance, which JUnit builds fresh for each
     * test.
     */
    private val calls = ArrayList<JSONArray>()
    private val menus = ArrayList<JSONArray>()
    private val listener = object : CBDShowManager.CBDShowListener {
        override fun showCallData(c: JSONArray) { calls.add(c) }
        override fun showMenuData(m: JSONArray) { menus.add(m) }
        override fun onStatusMessage(code: Int, message: String) {}
        override fun onStatistics(type: Int, code: Int) {}
    }
    /**
     * The KDS answer has one called number, A1 at table "T12", and one waiting number, A2. The
     * menu and order answers are also provided, in case the manager asks for them.
     */
    private val pos = StandInHllPos(mapOf(
        "/saas/kds/getKDSUserInfo/v2" to "{\"code\":\"000\",\"data\":{\"called\":[{\"visitorCode\":\"A1\"," +
            "\"tableName\":\"T12\",\"calledTimestamp\":5}],\"unCook\":[{\"visitorCode\":\"A2\"}]}}",
        "/saas/openapi/getsoldoutfoodlst" to "{\"code\":\"000\",\"data\":{\"foodLst\":[]}}",
        "/saas/openapi/getbasicinfo" to "{\"code\":\"000\",\"data\":{\"foodList\":[{\"foodName\":\"Tea\"," +
            "\"foodCategoryName\":\"X\",\"units\":[{\"unitKey\":\"k1\",\"unit\":\"M\",\"price\":\"12\"}]}]}}",
        "/saas/openapi/getcurrentorder" to "{\"code\":\"000\",\"data\":{\"foodAmount\":12,\"foodLst\":[" +
            "{\"foodName\":\"Tea\",\"foodNumber\":\"1\",\"unit\":\"M\",\"foodDiscountRate\":1," +
            "\"foodProPrice\":12,\"foodVipPrice\":12,\"foodPayPrice\":12}],\"promotionAmount\":0," +
            "\"realAmount\":12,\"paidAmount\":0}}",
    ))

    private fun start(name: String): CBDShowManager {
        // The screen name picks what the manager polls. A "call" name makes it ask for the KDS
        // calls.
        val screen = StandInScreenModule().apply { screenInfo = ScreenInfo(id = 1, name = name); screenApi = name }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(), mapOf("screen" to screen))
        // The listener is added before start(), so the first publish is not missed.
        return CBDShowManager.get().apply { addCBDShowListener(listener); start() }
    }

    @After
    fun stop() {
        // CBDShowManager is a singleton, so it is stopped and the listener removed. Otherwise a
        // later test would still receive this test's publishes.
        CBDShowManager.get().onStop()
        CBDShowManager.get().removeCBDShowListener(listener)
        pos.stop()
    }

    @Test
    fun callScreenPublishesCalledAndWaitingNumbers() {
        start("call01")
        // The POS broadcasts until the program asks for calls.
        assertTrue(await(30000) { if (pos.asked.isEmpty()) pos.announceHost(); calls.isNotEmpty() })
        val rows = calls.last()
        // Two rows come out: the called A1 first, and the waiting A2 second.
        assertEquals(2, rows.length())
        val called = rows.getJSONObject(0)
        assertEquals("ready", called.getString("state"))
        assertEquals("A1", called.getJSONArray("values").getString(0))
        // The table name "T12" is published as the number 12, which is why the value is read with
        // getInt.
        assertEquals(12, called.getInt("tableName"))
        assertEquals("1314", called.getString("visitorStatus"))
        assertEquals("wait", rows.getJSONObject(1).getString("state"))
    }
}
