// Test: the LAN player channel as MApplication registers it (no config key: always on): a client on
// 127.0.0.1:3526 opens the wire, says hello and gets the ack, then its table message 1001 becomes
// ready/current calls.
package callnum

import host.await
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CallNumService2Test {
    /** One wire packet: type, id, sub type, length (big-endian) and the check int, then the data. */
    private fun DataOutputStream.packet(type: Int, id: Int, sub: Int, json: String?) {
        val data = json?.toByteArray() ?: ByteArray(0)
        writeByte(type); writeInt(id); writeInt(sub); writeInt(data.size); writeInt(0x4541524c xor type)
        write(data)
        flush()
    }

    @Test
    fun helloThenTableMessageBecomesCalls() {
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "dorsazo") calls.add(callInfo)
            }
        })
        var connected: Socket? = null
        assertTrue(await(10000) {
            connected = try { Socket().apply { connect(InetSocketAddress("127.0.0.1", 3526), 500) } } catch (e: java.io.IOException) { null }
            connected != null
        })
        val socket = connected!!
        socket.use {
            val out = DataOutputStream(socket.getOutputStream())
            out.packet(1, 1, 4096, null)
            out.packet(4, 1, 0, "{\"clientVersion\":1,\"pkg\":\"p\"}")
            var ack: String? = null
            Thread {
                val input = DataInputStream(socket.getInputStream())
                val type = input.readByte().toInt(); val id = input.readInt(); input.readInt()
                val body = ByteArray(input.readInt()); input.readInt(); input.readFully(body)
                ack = "$type/$id ${String(body)}"
            }.start()
            assertTrue(await(10000) { ack != null })
            assertEquals("4/2 {\"serverVersion\":5}", ack)

            out.packet(4, 1001, 0, "{\"bigTable\":5,\"smallCTNumber\":3}")
            assertTrue(await(10000) { calls.isNotEmpty() })
            assertEquals("[{\"values\":[\"5\"],\"table\":\"big\",\"state\":\"ready\"}," +
                "{\"values\":[\"3\"],\"table\":\"small\",\"state\":\"current\"}]", calls.last().toString())
        }
    }
}
