// Test: the call pad server as MApplication registers it: with "mx_call" in the screen config it
// listens on 5632 and answers a pad's call, clear-all and beat frames, each change pushed as the
// number list; when the key leaves the config the server is torn down and the port closes.
package app.callnum

import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.net.InetAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CallNumberServerTest {
    /**
     * Takes ints so byte values above 0x7F can be written without casts; toByte wraps them to
     * negative bytes.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * A refused connection gives null, so the awaits below can poll for the port being open or
     * closed.
     */
    private fun connect(): Socket? = try {
        Socket(InetAddress.getLoopbackAddress(), 5632).apply { soTimeout = 5000 }
    } catch (e: java.io.IOException) { null }

    @Test
    fun padCallsClearsBeatsAndTheServerGoesWithItsKey() {
        // Collects what the server pushes under "httpserverHengYu"; each entry is a JSON array
        // whose first object holds newCall and count.
        val calls = callsOf("httpserverHengYu")
        // An mx_call entry with enable "1" starts the server on 5632.
        val screen = startScreen(ScreenInfo(id = 1, name = "call01"), mapOf("mx_call" to "{\"enable\":\"1\"}"))

        var pad: Socket? = null
        assertTrue(await(10000) { pad = connect(); pad != null })
        val input = DataInputStream(pad!!.getInputStream())
        val out = pad!!.getOutputStream()
        fun read(n: Int) = ByteArray(n).also { input.readFully(it) }
        // The server speaks first: a 5-byte frame arrives on connect, and reading it keeps later
        // reads aligned.
        assertArrayEquals(bytes(0xBD, 0x03, 0x64, 0x00, 0xDA), read(5))

        out.write(bytes(0xBA, 0x06, 0x61, 0x30, 0x30, 0x31, 0x32, 0xDE))
        assertArrayEquals(bytes(0xBD, 0x07, 0x61, 0x01, 0x30, 0x30, 0x31, 0x32, 0xD9), read(9))
        // The push comes asynchronously, so the test waits for it before reading the last entry.
        assertTrue(await { calls.isNotEmpty() })
        val call = calls.last().getJSONObject(0)
        assertEquals("0012", call.getString("newCall"))
        assertEquals(1, call.getInt("count"))

        out.write(bytes(0xBA, 0x02, 0x62, 0xD8))
        // After the clear-all frame, the pushed count falls from 1 to 0.
        assertTrue(await { calls.last().getJSONObject(0).getInt("count") == 0 })
        // The clear-all reply isn't checked byte for byte: the test waits for at least 5 bytes and
        // skips all that arrived, so the beat reply is read from a clean stream.
        assertTrue(await { input.available() >= 5 })
        input.skipBytes(input.available())
        out.write(bytes(0xBA, 0x02, 0x99, 0x21))
        // The beat frame gets its own 5-byte reply.
        assertArrayEquals(bytes(0xBD, 0x03, 0x99, 0x00, 0x27), read(5))

        pad!!.close()
        // enable=0 closes the port and nothing reopens it; enable=1 opens it again.
        screen.pushConfig(ConfigInfo(2, mapOf("mx_call" to "{\"enable\":\"0\"}")))
        assertTrue(await(10000) { connect()?.also { it.close() } == null })
        // The predicate is never true, so this just waits out the full period before checking that
        // the port is still closed.
        await(3000) { false }
        assertTrue(connect()?.also { it.close() } == null)
        screen.pushConfig(ConfigInfo(3, mapOf("mx_call" to "{\"enable\":\"1\"}")))
        assertTrue(await(10000) { connect()?.also { it.close() } != null })
        // A config without mx_call at all also tears the server down and closes the port.
        screen.pushConfig(ConfigInfo(4, mapOf("other" to "{}")))
        assertTrue(await(10000) { connect()?.also { it.close() } == null })
    }
}
