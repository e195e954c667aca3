// Test: the KeBiDe table-status module as MApplication registers it: on a "kbd#area#desk" screen it
// posts the signed GetOrderInfo request to customer.kebide.com (the vendor stand-in, through
// netcore.loopback.hosts), and a booked order for its desk becomes one call row and the player
// broadcast SEND_TPL_PLAY_OR_STOP with stateBool true.
package com.dorsazo.callnum.kebide

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class KeBiDeCallnumTest {
    /**
     * The meal time is the moment the test runs, in the "yyyy-MM-dd HH:mm:ss" format the answer
     * uses.
     */
    private val mealTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    /**
     * The server listens on port 80, so the request goes out as plain HTTP. Its one order has
     * status 1 and a desk list naming area "hall", desk "A8" and status "7", matching the screen's
     * name.
     */
    private val vendor = StandInVendorApi(80, mapOf("/kbdopenapi/syncorder/GetOrderInfo" to
        "{\"code\":0,\"data\":{\"datalist\":[{\"orderId\":\"o1\",\"orderStatus\":1,\"mealTime\":\"$mealTime\"," +
        "\"deskList\":[{\"areaName\":\"hall\",\"deskName\":\"A8\",\"orderStatus\":\"7\"}]}]}}"))

    @After
    fun stop() = vendor.stop()

    @Test
    fun bookedDeskBecomesACallAndPlayBroadcast() {
        // Only the vendor's host is listed, so the request reaches the local server.
        System.setProperty("netcore.loopback.hosts", "customer.kebide.com")
        val app = RuntimeEnvironment.getApplication()
        // This list collects stateBool from each player broadcast, or false when the extra is
        // missing.
        val states = ArrayList<Boolean>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                states.add(intent.getBooleanExtra("stateBool", false))
            }
        }, IntentFilter("com.dorsazo.hardware.SEND_TPL_PLAY_OR_STOP"))
        val calls = callsOf("kebide")
        // As the server does: the screen first, then its config.
        startScreen(ScreenInfo(id = 1, name = "kbd#hall#A8"), mapOf("kebide_call" to "{\"entityid\":\"app1\"}"), screenFirst = true)

        // Both the call row and the player broadcast must arrive within 15 s.
        assertTrue(await(15000) { calls.isNotEmpty() && states.isNotEmpty() })
        // Exactly one broadcast was sent, and it says play.
        assertEquals(listOf(true), states)
        // The row carries the vendor's datalist as it came.
        val order = calls.last().getJSONObject(0).getJSONArray("datalist").getJSONObject(0)
        assertEquals("o1", order.getString("orderId"))
        // single() also fails if more or fewer than one request reached the server. The entityid
        // is sent as "appid" in the JSON body.
        assertTrue(vendor.requests.single().contains("\"appid\":\"app1\""))
    }
}
