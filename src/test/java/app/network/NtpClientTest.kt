package app.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class NtpClientTest {
    // 2030-01-01T00:00:00Z as NTP seconds (since 1900).
    private val serverMillis = 1893456000000L
    /**
     * 2208988800 is the number of seconds from 1900 to 1970. Here 1893456000 + 2208988800 =
     * 4102444800, which still fits in 32 unsigned bits.
     */
    private val serverNtpSeconds = serverMillis / 1000 + 2208988800L

    private fun putSeconds(buf: ByteArray, offset: Int, seconds: Long) {
        // Writes the seconds big-endian into four bytes, each toByte keeping the low 8 bits, then
        // zeroes the four fraction bytes.
        for (i in 0 until 4) buf[offset + i] = (seconds shr (24 - 8 * i)).toByte()
        for (i in 4 until 8) buf[offset + i] = 0
    }

    @Test
    fun syncTimeReadsServerTime() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { server ->
            val responder = Thread {
                val buf = ByteArray(48)
                val packet = DatagramPacket(buf, buf.size)
                server.receive(packet)
                val reply = ByteArray(48)
                // (3 shl 3) or 4 = 24 or 4 = 28.
                reply[0] = (3 shl 3 or 4).toByte() // no leap warning, version 3, server mode
                reply[1] = 1 // stratum 1
                System.arraycopy(buf, 40, reply, 24, 8) // originate = client's transmit time
                // Receive and transmit times both carry the same server time.
                putSeconds(reply, 32, serverNtpSeconds)
                putSeconds(reply, 40, serverNtpSeconds)
                server.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
            responder.start()
            val info = NtpClient.syncTime("127.0.0.1:${server.localPort}", 3000)
            responder.join()
            assertEquals(serverMillis, info.now())
            assertEquals("ntp://127.0.0.1:${server.localPort}", info.source)
        }
    }

    @Test(expected = SocketTimeoutException::class)
    fun silentServerTimesOut() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { server ->
            NtpClient.syncTime("127.0.0.1:${server.localPort}", 300)
        }
    }
}
