// Test: the NSD middleware as MApplication registers it: with "shutuoserver_call" enabled it
// discovers "Dorsazo-Pos" (_http._tcp), connects to the resolved host on TCP 8088, answers
// keep-alive and turns a Call2 data packet into calls with itemId and sourceChild filled in.
package app.callnum2

import host.await
import host.callsOf
import host.startScreen
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.dorsazo.data.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NsdCallnumMiddlewareTest {
    /**
     * Writes one frame in the form the module reads: a type byte, then id, arg and payload length,
     * then the fixed word XORed with the type, then the payload. That gives a 17-byte header
     * before the data. It locks the stream so that a whole frame goes out before any other.
     */
    private fun DataOutputStream.packet(type: Int, id: Int, arg: Int, data: ByteArray = ByteArray(0)) = synchronized(this) {
        writeByte(type); writeInt(id); writeInt(arg); writeInt(data.size); writeInt(0x4541524c xor type)
        write(data)
        flush()
    }

    @Test
    fun discoveredPosSendsCallOverTcp() {
        val calls = callsOf("x")
        // The POS listener is bound to 8088 before the screen starts, so the connection made after
        // resolution finds it; reuseAddress lets the port be bound again soon after an earlier
        // close.
        val pos = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 8088)) }
        // The only config is shutuoserver_call with enable 1, and envToken is empty.
        startScreen(ScreenInfo(id = 1, name = "call", envToken = ""), mapOf("shutuoserver_call" to "{\"enable\":1}"))

        // Robolectric's NsdManager shadow records the listeners the module registers, so the test
        // plays the system's side of discovery and resolution.
        val nsd = Shadow.extract<ShadowNsdManager>(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager)
        // Waits until discovery for _http._tcp has started, because onServiceFound only reaches a
        // registered listener.
        assertTrue(await(10000) { !nsd.getDiscoveryListeners("_http._tcp").isNullOrEmpty() })
        val found = NsdServiceInfo().apply { serviceName = "Dorsazo-Pos"; serviceType = "_http._tcp" }
        // Announces the POS service by name; the module must then ask to resolve it, which the
        // next wait checks.
        nsd.getDiscoveryListeners("_http._tcp")!![0].onServiceFound(found)
        assertTrue(await(5000) { !nsd.getResolveListeners(found).isNullOrEmpty() })
        // The resolved address is the loopback listener on 8088.
        nsd.getResolveListeners(found)!![0].onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Dorsazo-Pos"; serviceType = "_http._tcp"; host = InetAddress.getLoopbackAddress(); port = 8088
        })

        var received: String? = null
        Thread {
            // Accepts the module's one connection and reads frames forever on a daemon thread.
            // skipBytes jumps over the XOR word and the payload, which is length plus 4 bytes.
            pos.accept().use { peer ->
                val input = DataInputStream(peer.getInputStream())
                val out = DataOutputStream(peer.getOutputStream())
                var sent = false
                while (true) {
                    val type = input.readByte().toInt(); val id = input.readInt(); val arg = input.readInt()
                    input.skipBytes(input.readInt() + 4)
                    // Logs each frame as type/id/arg for the assertion below.
                    received = (received ?: "") + "$type/$id/$arg "
                    // Each type 2 keep-alive is answered with a type 3 frame, and the first one
                    // also brings a single type 4 data packet.
                    if (type == 2) {
                        out.packet(3, 0, 0)
                        if (!sent) {
                            sent = true
                            // The data field is itself a JSON string holding the array, hence the
                            // escaped quotes.
                            out.packet(4, 1, 0, ("{\"caller\":\"x\",\"version\":1,\"style\":\"bigsmall\"," +
                                "\"data\":\"[{\\\"id\\\":\\\"5\\\",\\\"source\\\":\\\"meituan\\\"}]\"}").toByteArray())
                        }
                    }
                }
            }
        }.apply { isDaemon = true }.start()

        assertTrue(await(15000) { calls.isNotEmpty() })
        // The module's first frame must be type 1 with id 1 and arg 4096, and its next frame a
        // type 2.
        assertTrue(received, received!!.startsWith("1/1/4096 2/"))
        // The delivered call keeps id and source. It adds itemId, copied from id, and sourceChild
        // 181 for source meituan.
        assertEquals("[{\"id\":\"5\",\"source\":\"meituan\",\"itemId\":\"5\",\"sourceChild\":181}]",
            calls.first().toString())
        pos.close()
    }
}
