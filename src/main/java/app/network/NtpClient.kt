/*
 * Sends one 48-byte client request stamped with the local send time and waits for one reply in the
 * same buffer. Replies that don't come from a synchronized server are rejected. The round trip and
 * the clock offset are then derived from the four timestamps. Local timing relies on
 * SystemClock.elapsedRealtime, so a change of the wall clock during the exchange doesn't skew the
 * result.
 */
package app.network

import android.os.SystemClock
import com.dorsazo.data.TimeSyncInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A plain SNTP client (RFC 4330) over UDP: one request to "host" or "host:port" (port 123 by
 * default), the answer gives a TimeSyncInfo whose now() is the server's time.
 */
object NtpClient {
    private const val NTP_PORT = 123
    private const val PACKET_SIZE = 48
    private const val MODE_CLIENT = 3
    private const val MODE_SERVER = 4
    private const val VERSION = 3
    // Seconds from 1900-01-01 (NTP epoch) to 1970-01-01.
    private const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L

    @JvmStatic
    @Throws(IOException::class)
    fun syncTime(server: String, timeoutMs: Int): TimeSyncInfo {
        // The last colon splits off the port, so host:1234 uses port 1234. With no colon, or only
        // one at index 0, port 123 is used. A non-numeric port throws NumberFormatException.
        val colon = server.lastIndexOf(':')
        val host = if (colon > 0) server.substring(0, colon) else server
        val port = if (colon > 0) server.substring(colon + 1).toInt() else NTP_PORT
        val address = InetAddress.getByName(host)
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val buffer = ByteArray(PACKET_SIZE)
            // Leap indicator 0, version 3, mode 3: (3 shl 3) or 3 = 27.
            buffer[0] = (VERSION shl 3 or MODE_CLIENT).toByte()
            val requestTime = System.currentTimeMillis()
            val requestTicks = SystemClock.elapsedRealtime()
            // The send time goes in the transmit field; the server copies it back into the
            // originate field that is read at offset 24.
            writeTimeStamp(buffer, 40, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, port))
            val response = DatagramPacket(buffer, buffer.size)
            // After soTimeout this throws SocketTimeoutException, an IOException, and use still
            // closes the socket.
            socket.receive(response)
            val responseTicks = SystemClock.elapsedRealtime()
            // The receive time is the wall-clock send time plus the elapsed monotonic ticks.
            val responseTime = requestTime + (responseTicks - requestTicks)

            val mode = buffer[0].toInt() and 0x7
            val leap = (buffer[0].toInt() shr 6) and 0x3
            val stratum = buffer[1].toInt() and 0xff
            if (mode != MODE_SERVER && mode != 5) throw IOException("untrusted mode: $mode")
            // Mode 4 (server) and 5 (broadcast) are accepted. Leap 3 marks an unsynchronized
            // clock, and stratum 0 a kiss-of-death reply.
            if (leap == 3 || stratum == 0 || stratum > 15) throw IOException("unsynchronized server")
            val originateTime = readTimeStamp(buffer, 24)
            val receiveTime = readTimeStamp(buffer, 32)
            val transmitTime = readTimeStamp(buffer, 40)
            if (transmitTime == 0L) throw IOException("zero transmitTime")

            // Local elapsed time minus the time the server held the request: 100 ms elapsed and 2
            // ms at the server give 98.
            val roundTrip = responseTicks - requestTicks - (transmitTime - receiveTime)
            // ((T2 - T1) + (T3 - T4)) / 2. With T1 1000, T2 1600, T3 1602 and T4 1100 it is (600 +
            // 502) / 2 = 551 ms.
            val clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2
            // now() = elapsedRealtime() + offset gives the server's time.
            val ntpTime = responseTime + clockOffset
            return TimeSyncInfo(ntpTime - responseTicks, roundTrip, "ntp://$server")
        }
    }

    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = (v shl 8) or (buffer[offset + i].toLong() and 0xff)
        return v
    }

    /** Reads an NTP timestamp at offset as Java millis. */
    private fun readTimeStamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        // An all-zero field means no timestamp and maps to 0, not to a time before 1970.
        if (seconds == 0L && fraction == 0L) return 0L
        // The fraction counts units of 2^-32 s, so 0x80000000 adds 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    /** Writes Java millis at offset as an NTP timestamp. */
    private fun writeTimeStamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000L + OFFSET_1900_TO_1970
        // 250 ms becomes 250 * 2^32 / 1000 = 0x40000000. Only the low 32 bits of the seconds and
        // of the fraction are written, most significant byte first.
        val fraction = (time % 1000L) * 0x100000000L / 1000L
        for (i in 0 until 4) buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
        for (i in 0 until 4) buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
    }
}
