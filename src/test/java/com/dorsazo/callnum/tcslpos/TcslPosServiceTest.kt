// Test: the TCSL module as MApplication registers it, on a "call" screen with a "local" entityid:
// it finds the tablet by the UDP search {"shopId":"getPort"} (the broadcast address listed in
// netcore.loopback.hosts), opens its WebSocket, and the Push_Wait_Info push becomes the call list
// with the "calling" numbers split into "value".
package com.dorsazo.callnum.tcslpos

import app.im.StandInImModule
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

@RunWith(RobolectricTestRunner::class)
class TcslPosServiceTest {
    /**
     * The tablet listens on 9002 and sends this single push. waitinfos is a JSON string nested
     * inside the JSON.
     */
    private val tablet = StandInTcslTablet(9002, listOf(
        "{\"PushAction\":\"Push_Wait_Info\",\"errorCode\":0,\"data\":{\"waitinfos\":\"[{\\\"calling\\\":\\\"A1,A2\\\"}]\"}}"))

    @After
    fun stop() {
        tablet.stop()
        // Clears the loopback setting so it does not carry over into later tests in the same JVM.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun localTabletPushBecomesTheCallList() {
        // Listing the broadcast address keeps the UDP search on this machine, where the tablet
        // answers it.
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        val calls = callsOf("tcslPos")
        // An entityid that ends in "local" makes the module search for the tablet instead of using
        // a cloud. The IM module is passed in beside it.
        startScreen(ScreenInfo(id = 1, name = "call01", shopId = 7), mapOf("tclspos_call" to "{\"entityid\":\"S1local\"}"),
            "call-json", modules = mapOf("im" to StandInImModule()))

        // Waits up to 30 s for the search, the WebSocket connection and the push.
        assertTrue(await(30000) { calls.isNotEmpty() })
        // The tablet logs the search datagram, which proves the UDP discovery ran.
        assertTrue(tablet.searches.contains("{\"shopId\":\"getPort\"}"))
        val call = calls.last().getJSONObject(0)
        assertEquals("A1", call.getJSONArray("value").getString(0))
        assertEquals("A2", call.getJSONArray("value").getString(1))
        // "A1,A2" is split on the comma into value as ["A1","A2"], and calling is left empty.
        assertEquals("", call.getString("calling"))
    }
}
