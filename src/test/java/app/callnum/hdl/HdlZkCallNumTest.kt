// Test: the HDL call module as MApplication registers it: with its three config keys and a "call"
// screen it listens on UDP 8999, and a call broadcast becomes {"data":[...],"call_list":[...]}.
package app.callnum.hdl

import app.netcore.StandInNetCoreModule
import app.screen.ScreenClient2
import app.screen.StandInScreenModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import host.await
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HdlZkCallNumTest {
    @Test
    fun udpCallBroadcastBecomesTheCallList() {
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "HDLZT") calls.add(callInfo)
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 1, name = "call01", shopId = 7)
            screenApi = "call-json"
        }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(), mapOf("screen" to screen))
        // The module reads the screen name when its config arrives: the screen comes first.
        assertTrue(await { ScreenClient2.getInstance().getScreenInfo() != null })
        screen.pushConfig(ConfigInfo(1, mapOf(
                "hdldpdcall_call" to "{\"entityid\":\"S1\"}",
                "hdldpdpinpaicall_call" to "{\"entityid\":\"B1\"}",
                "rootgroup_info" to "{\"partner_rootstoreid\":\"G1\"}",
        )))

        val msg = "{\"version\":\"1\",\"timestamp\":1,\"message_type\":\"call\",\"call_list\":[\"A01\"],\"total_count\":1}".toByteArray()
        DatagramSocket().use { sender ->
            assertTrue(await(15000) {
                sender.send(DatagramPacket(msg, msg.size, InetAddress.getLoopbackAddress(), 8999))
                calls.isNotEmpty()
            })
        }
        val call = calls.last().getJSONObject(0)
        assertEquals(0, call.getJSONArray("data").length())
        assertEquals("A01", call.getJSONArray("call_list").getString(0))
    }
}
