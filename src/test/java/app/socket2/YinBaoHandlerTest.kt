// Test: the YinBao module as MApplication registers it: with "yinbao_call" enabled it listens on TCP
// 9300 and turns a POS message into call/wait/ready entries (a message without a ready list keeps
// the last one); a config without the key tears it down and the port closes.
package app.socket2

import host.await
import host.callsOf
import host.startScreen
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class YinBaoHandlerTest {
    /** Sends one message to the module's port and closes; false while nothing listens. */
    private fun send(msg: String): Boolean = try {
        // use closes the socket right after the write, so each call sends exactly one message on
        // its own connection.
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", 9300), 500)
            s.getOutputStream().write(msg.toByteArray())
        }
        true
    } catch (e: java.io.IOException) {
        // Any IOException, whether a refused connect or the 500 ms timeout, counts as nothing
        // listening.
        false
    }

    @Test
    fun posMessageBecomesCallsAndKeyRemovalClosesThePort() {
        val calls = callsOf("yinbao")
        val screen = startScreen(ScreenInfo(id = 1, name = "call", envToken = ""), mapOf("yinbao_call" to "{\"enable\":1}"))

        // Retries the first send for up to 10 s, because the port opens only after the config
        // enables yinbao_call.
        assertTrue(await(10000) { send("{\"numberName\":\"美-25\",\"prepareNumber\":[\"P201\"],\"waitGetNumber\":[\"饿-47\"]}") })
        assertTrue(await(10000) { calls.isNotEmpty() })
        // Trace: 美-25 becomes call 25, P201 becomes wait 201 and 饿-47 becomes ready 47, with the
        // non-digit prefixes cut off; each entry gets the sourceChild shown.
        assertEquals("[{\"state\":\"call\",\"values\":[\"25\"],\"sourceChild\":\"181\"}," +
            "{\"state\":\"wait\",\"values\":[\"201\"],\"sourceChild\":\"1\"}," +
            "{\"state\":\"ready\",\"values\":[\"47\"],\"sourceChild\":\"161\"}]", calls.last().toString())

        // No numberName: the digits of callMsg; no waitGetNumber: the last ready list.
        assertTrue(send("{\"callMsg\":\"请26号取餐\",\"prepareNumber\":[\"P202\"]}"))
        // Exactly two: the second message adds one call list and no more.
        assertTrue(await(10000) { calls.size == 2 })
        assertEquals("[{\"state\":\"call\",\"values\":[\"26\"],\"sourceChild\":\"1\"}," +
            "{\"state\":\"wait\",\"values\":[\"202\"],\"sourceChild\":\"1\"}," +
            "{\"state\":\"ready\",\"values\":[\"47\"],\"sourceChild\":\"161\"}]", calls.last().toString())

        screen.pushConfig(ConfigInfo(2, mapOf()))
        // The module is torn down asynchronously, so this waits until a send fails because the
        // port is closed.
        assertTrue(await(10000) { !send("{}") })
    }
}
