// Test: the third-party POS module as MApplication registers it (shutuo_openapi_call, call_mode 1,
// a "call" screen): its TCP server on 12315 takes a POS client's type-64 call data, answers the
// client with the data back, and publishes the calls with the newest ready one marked.
package com.dorsazo.callnum.thirdpartypos

import app.im.StandInImModule
import app.network.NetworkUtils2
import com.dorsazo.data.ScreenInfo
import com.smart.oksocket.core.ChannelClient
import com.smart.oksocket.core.PacketCodec
import host.await
import host.awaitOwnServer
import host.callsOf
import host.lockPort
import host.startScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ThirdPartyPosModuleTest {
    @Test
    fun serverTakesCallDataRepliesAndPublishes() {
        lockPort(12315) // the program's socket server in the test JVM beside this one takes it too
        System.setProperty("netcore.loopback.hosts", "255.255.255.255") // the UDP announcement to the broadcast address stays on this machine
        // Collects what the "thirdPartyPos" module publishes.
        val calls = callsOf("thirdPartyPos")
        // A separate collector for the image lists published under "imageUrl".
        val images = callsOf("thirdPartyPos", "imageUrl")
        val im = StandInImModule()
        // call_mode "1" makes the module run its own TCP server on 12315, which the client below
        // connects to.
        startScreen(ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop"),
            mapOf("shutuo_openapi_call" to "{\"entityid\":\"e1\",\"call_mode\":\"1\"}"), "call01", modules = mapOf("im" to im))

        // CopyOnWriteArrayList lets the handler add replies while the test thread reads them.
        val replies = CopyOnWriteArrayList<String>()
        val client = ChannelClient(7)
        // Message type 64 carries plain strings: both directions pass the text through unchanged.
        client.registMsg(64, object : PacketCodec {
            override fun asString(data: Any) = data.toString()
            override fun asData(string: String): Any = string
        })
        client.addClientHandler(object : ChannelClient.ClientListener {
            // Every message from the server is stored as a string for the dataBack check.
            override fun onMessage(what: Int, message: Any?): Boolean { replies.add("$message"); return true }
            override fun onStateChanged() {}
        })
        // Waits for the module's own server to listen on 12315 before connecting, so the setup
        // does not hit a closed port.
        assertTrue(awaitOwnServer(12315))
        // Connects to the device's local IP, falling back to loopback when there is none.
        client.setup(NetworkUtils2.getLocalIp() ?: "127.0.0.1", 12315)
        try {
            assertTrue(await(20000) { client.isReady })
            // There are two items: "wait" with A4 and "ready" with A5 at calledTimestamp 7.
            val menu = "[{\"state\":\"wait\",\"values\":\"A4\"},{\"state\":\"ready\",\"values\":\"A5\",\"calledTimestamp\":7}]"
            // Sends type-64 call data with timestamp 3, dataType "call" and the menu as a string.
            client.sendMsgToServer(64, JSONObject().put("timestamp", 3).put("dataType", "call").put("dataMenu", menu).toString())
            // Waits up to 10 s for both the publish and the reply to the client.
            assertTrue(await(10000) { calls.isNotEmpty() && replies.isNotEmpty() })
            // The reply's dataBack returns the menu string exactly as sent.
            assertEquals(menu, JSONObject(replies[0]).getString("dataBack"))
            val ready = calls.last().getJSONObject(0)
            // The first published item is the ready A5, whose string value has been turned into an
            // array.
            assertEquals("A5", ready.getJSONArray("values").getString(0))
            assertEquals("1314", ready.getString("visitorStatus"))
            // The IM image command reaches a call screen too.
            val img = "[@ds_control@][[##json##:{\"cmd\":\"cmd_third_party_pos_add_img\",\"imageUrl\":\"http://img/1.png\"}]]"
            // Combines the callback check, the delivery and the publish in one wait, retrying the
            // command until an image list appears.
            assertTrue(await { im.callback != null && im.receive("server", img) && images.isNotEmpty() })
        } finally {
            // The finally block closes the client even when an assert fails.
            client.teardown()
        }
    }
}
