// Test: the TCSL module as MApplication registers it, on a "call" screen with a "local" entityid:
// it finds the tablet by the UDP search {"shopId":"getPort"} (the broadcast address listed in
// netcore.loopback.hosts), opens its WebSocket, and the Push_Wait_Info push becomes the call list
// with the "calling" numbers split into "value".
package com.dorsazo.callnum.tcslpos

import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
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
class TcslPosServiceTest {
    private val tablet = StandInTcslTablet(9002, listOf(
        "{\"PushAction\":\"Push_Wait_Info\",\"errorCode\":0,\"data\":{\"waitinfos\":\"[{\\\"calling\\\":\\\"A1,A2\\\"}]\"}}"))

    @After
    fun stop() {
        tablet.stop()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun localTabletPushBecomesTheCallList() {
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "tcslPos") calls.add(callInfo)
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 1, name = "call01", shopId = 7)
            screenApi = "call-json"
            config = ConfigInfo(1, mapOf("tclspos_call" to "{\"entityid\":\"S1local\"}"))
        }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(),
            mapOf("screen" to screen, "im" to StandInImModule()))

        assertTrue(await(30000) { calls.isNotEmpty() })
        assertTrue(tablet.searches.contains("{\"shopId\":\"getPort\"}"))
        val call = calls.last().getJSONObject(0)
        assertEquals("A1", call.getJSONArray("value").getString(0))
        assertEquals("A2", call.getJSONArray("value").getString(1))
        assertEquals("", call.getString("calling"))
    }
}
