// Test: the HDL call module as MApplication registers it: with its three config keys and a "call"
// screen it listens on UDP 8999, and a call broadcast becomes {"data":[...],"call_list":[...]}.
package app.callnum.hdl

import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HdlZkCallNumTest {
    @Test
    fun udpCallBroadcastBecomesTheCallList() {
        // Records each delivery to the HDLZT caller as a JSON array.
        val calls = callsOf("HDLZT")
        // The module reads the screen name when its config arrives: the screen comes first.
        startScreen(ScreenInfo(id = 1, name = "call01", shopId = 7), mapOf(
                "hdldpdcall_call" to "{\"entityid\":\"S1\"}",
                "hdldpdpinpaicall_call" to "{\"entityid\":\"B1\"}",
                "rootgroup_info" to "{\"partner_rootstoreid\":\"G1\"}",
        ), "call-json", screenFirst = true)

        // A call broadcast as the module receives it: message_type "call" with one number, A01, in
        // call_list.
        val msg = "{\"version\":\"1\",\"timestamp\":1,\"message_type\":\"call\",\"call_list\":[\"A01\"],\"total_count\":1}".toByteArray()
        // The sender socket is closed when the block ends.
        DatagramSocket().use { sender ->
            assertTrue(await(15000) {
                // The datagram is sent again on every poll because the module may not be listening
                // yet; UDP drops a datagram with no listener, so one send could be lost.
                sender.send(DatagramPacket(msg, msg.size, InetAddress.getLoopbackAddress(), 8999))
                calls.isNotEmpty()
            })
        }
        val call = calls.last().getJSONObject(0)
        // A UDP call carries no data entries: data stays empty and the number arrives only in
        // call_list.
        assertEquals(0, call.getJSONArray("data").length())
        assertEquals("A01", call.getJSONArray("call_list").getString(0))
    }
}
