// Test: the HuKu module as MApplication registers it ("huku_call" with huku_group_info) on a
// "topmenu" screen, with the shuTuo LAN POS stand-in found by the UDP search (the broadcast address
// listed in netcore.loopback.hosts): the sold-out map (getsoldout) goes with the allfood request,
// the menu and the current order (getcurrentorder) reach the hub, and each of the POS's pushes
// 9991-9994 makes PosCallHelper fetch again what it names.
package com.dorsazo.callnum.hukupos

import app.im.StandInImModule
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.lockPort
import host.startScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HuKuLanMenuTest {
    /**
     * The POS's menu holds one food with unit k2 at price 12.
     */
    private val menu = "[{\"foodName\":\"奶茶\",\"units\":[{\"unit\":\"中杯\",\"unitKey\":\"k2\",\"price\":\"12\"}]}]"
    /**
     * The POS is lateinit because it is built inside the test after the port lock; stop expects it
     * to have been set.
     */
    private lateinit var pos: StandInShuTuoPos

    @After
    fun stop() {
        pos.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    /**
     * This checks whether any call's first object has, under key, an array whose first element has
     * field equal to value. Missing parts give null through the safe calls and so compare false
     * instead of throwing.
     */
    private fun sent(got: List<JSONArray>, key: String, field: String, value: String) = got.any {
        it.getJSONObject(0).optJSONArray(key)?.optJSONObject(0)?.optString(field) == value }

    @Test
    fun topMenuGetsMenuWithSoldOutAndOrderAndEachPushRefetches() {
        // Both test JVMs may run a shuTuo POS on the fixed UDP port.
        lockPort(28422)
        // The POS answers four commands: the call list, a sold-out map with k1 at "0", the menu,
        // and the current order. Each payload is JSON quoted as a string inside the reply.
        pos = StandInShuTuoPos(28422, mapOf(
            "getcalllist" to "{\"code\":\"000\",\"call\":${JSONObject.quote("[{\"state\":\"ready\",\"values\":\"A12\",\"calledTimestamp\":2}]")}}",
            "getsoldout" to "{\"code\":\"000\",\"soldout\":${JSONObject.quote("{\"k1\":\"0\"}")}}",
            "allfood" to "{\"code\":\"000\",\"allfood\":${JSONObject.quote(menu)}}",
            "getcurrentorder" to "{\"code\":\"000\",\"order\":${JSONObject.quote("[{\"orderNo\":\"A5\"}]")}}"))
        // Only the broadcast address is listed, so the UDP search is answered by the POS on
        // loopback.
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        val got = callsOf("pelvatix")
        startScreen(ScreenInfo(id = 1, name = "topmenu1", shopId = 7), mapOf("huku_call" to "{\"entityid\":\"S1\"}",
            "huku_group_info" to "{\"groupid\":\"G1\",\"brandId\":\"B1\"}"), "topmenu-json", modules = mapOf("im" to StandInImModule()))

        // The menu reaching the hub shows that discovery, the HTTP address and the allfood fetch
        // all worked.
        assertTrue(await(30000) { sent(got, "menu", "foodName", "奶茶") })
        // The allfood request body must carry the sold-out map, so getsoldout has answered before
        // allfood was asked. On failure the message shows that body.
        assertTrue(pos.bodies["allfood"]!!, pos.bodies["allfood"]!!.contains("\"k1\":\"0\""))
        // The call list, the sold-out map and the current order are all fetched at start.
        assertTrue(await(5000) { pos.asked.containsAll(listOf("getcalllist", "getsoldout", "getcurrentorder")) })

        // Each push code is paired with the commands it must trigger. 9992 brings the order, 9993
        // the call list, and 9991 and 9994 both the sold-out map and the menu.
        for ((push, refetch) in listOf(9992 to listOf("getcurrentorder"), 9993 to listOf("getcalllist"),
                9991 to listOf("getsoldout", "allfood"), 9994 to listOf("getsoldout", "allfood"))) {
            // asked is cleared first, so only requests made after this push count.
            pos.asked.clear()
            pos.push(push)
            // The push code is the failure message, so a failing case names itself.
            assertTrue("$push", await(20000) { pos.asked.containsAll(refetch) })
        }
        // The order fetched on 9992, the menu being there by then, goes out with the menu.
        assertTrue(await(5000) { sent(got, "order", "orderNo", "A5") })
    }
}
