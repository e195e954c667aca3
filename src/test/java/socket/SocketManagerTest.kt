// Test: SocketManager as a LAN server (kind 100): a UDP "clientAsk" on its discovery port gets the
// server's address back on the client port (the broadcast address reached at 127.0.0.1 through
// netcore.loopback.hosts), and the program's ChannelClient opens the TCP channel (hello/ack,
// state READY) and sends a type-64 message that reaches the listener.
package socket

import host.await
import host.lockPort
import com.smart.oksocket.core.ChannelClient
import com.smart.oksocket.core.ChannelServer
import com.smart.oksocket.core.PacketCodec
import net.renvavik.ServerAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private val json = object : PacketCodec {
        override fun asString(data: Any) = data.toString()
        override fun asData(string: String): Any = JSONObject(string)
    }

    @Test
    fun udpDiscoveryThenHelloAckAndMessage() {
        lockPort(12315) // the program's socket server in the test JVM beside this one takes it too
        lockPort(27414)
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        val received = ArrayList<String>()
        val manager = SocketManager.getInstance().registerHandler(64, json).addListener(object : SocketManager.Listener() {
            override fun onDispatch(client: ChannelServer.ClientInfo2, type: Int, obj: Any): Boolean {
                received.add("$type $obj")
                return true
            }
        })
        DatagramSocket(null).use { peer ->
            peer.reuseAddress = true
            peer.soTimeout = 200
            peer.bind(InetSocketAddress(27412))
            manager.connect(ServerAddress(100, "127.0.0.1", 12315))
            val ask = "{\"type\":\"clientAsk\"}".toByteArray()
            var reply: JSONObject? = null
            assertTrue(await(15000) {
                peer.send(DatagramPacket(ask, ask.size, InetAddress.getLoopbackAddress(), 27414))
                val buf = ByteArray(1024)
                val p = DatagramPacket(buf, buf.size)
                try { peer.receive(p); reply = JSONObject(String(buf, 0, p.length)) } catch (e: java.net.SocketTimeoutException) { }
                reply?.optString("type") == "server"
            })
            assertEquals(12315, reply!!.getInt("serverPort"))

            val client = ChannelClient(7)
            client.registMsg(64, json)
            client.setup(reply!!.getString("serverIp"), reply!!.getInt("serverPort"))
            assertTrue(await(15000) { client.isReady })
            assertEquals(1L, client.serverVersion)
            client.sendMsgToServer(64, JSONObject().put("timestamp", 1))
            assertTrue(await(10000) { received.isNotEmpty() })
            assertEquals("64 {\"timestamp\":1}", received[0])
            // A message past the wire's 10240-byte packet goes out in parts and arrives whole.
            val text = "x".repeat(30000)
            client.sendMsgToServer(64, JSONObject().put("text", text))
            assertTrue(await(10000) { received.size > 1 })
            assertEquals("64 {\"text\":\"$text\"}", received[1])
            client.teardown()
        }
        manager.close()
    }
}
