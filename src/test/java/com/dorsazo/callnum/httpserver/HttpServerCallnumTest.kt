// Test: the HTTP push server module as MApplication registers it ("shutuoserver_call" {"enable":1},
// a "call" screen): a queue pushed to /scs/queueup on port 41210 becomes one call row per table type,
// and a datagram to the UDP port is answered with the server's port.
package com.dorsazo.callnum.httpserver

import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HttpServerCallnumTest {
    @Test
    fun pushedQueueBecomesCallRows() {
        // callsOf collects each call list the hub receives under the "httpserver" name, as a JSON
        // array, so calls.last() is the newest list.
        val calls = callsOf("httpserver")
        // As the server does: the screen first, then its config.
        startScreen(ScreenInfo(id = 1, name = "call1"), mapOf("shutuoserver_call" to "{\"enable\":1}"), screenFirst = true)

        // The push holds one table-type A entry numbered 12 with three tables waiting, plus the
        // same number as the one now calling.
        val push = "{\"calldata\":[{\"tableType\":\"A\",\"callingNumber\":\"12\",\"waitTableNumber\":3,\"tableName\":\"s\"}]," +
            "\"calling\":{\"tableType\":\"A\",\"callingNumber\":\"12\"}}"
        var reply = ""
        // The push runs on its own thread so this thread can wait on the hub. A failed connection
        // just sleeps and tries again.
        val pusher = Thread {
            // The pusher waits for the server to come up, as a LAN pusher retries.
            repeat(100) {
                try {
                    val request = Request.Builder().url("http://127.0.0.1:41210/scs/queueup")
                        .post(push.toRequestBody("application/json".toMediaType())).build()
                    // use closes the response, and the body text is kept for the code check after
                    // the join.
                    OkHttpClient().newCall(request).execute().use { reply = it.body!!.string() }
                    // This non-local return ends the thread at the first success, so no second
                    // push is sent.
                    return@Thread
                } catch (e: java.io.IOException) {
                    // 100 tries at 100 ms each give the server about ten seconds to start
                    // listening.
                    Thread.sleep(100)
                }
            }
        }.apply { start() }
        assertTrue(await(20000) { calls.isNotEmpty() })
        // join makes sure the pusher has finished, so its write to reply is visible before it is
        // parsed.
        pusher.join()
        // The server answers the push with code 200 inside its JSON body.
        assertEquals(200, JSONObject(reply).getInt("code"))
        // The newest call list holds one row for the single table type A.
        val row = calls.last().getJSONObject(0)
        assertEquals(3, row.getInt("waitNum"))
        assertEquals("12", row.getString("currentNum"))
        // tableType and callingNumber join into the shown value: A and 12 give A12.
        assertEquals("A12", row.getJSONArray("values").getString(0))
        // tableName "s" comes out as table "small".
        assertEquals("small", row.getString("table"))

        // The HTTP port number also receives UDP. soTimeout makes receive throw after five seconds
        // instead of blocking forever if no answer comes.
        DatagramSocket().use { udp ->
            udp.soTimeout = 5000
            val hello = "hello".toByteArray()
            udp.send(DatagramPacket(hello, hello.size, InetAddress.getLoopbackAddress(), 41210))
            val buf = ByteArray(512)
            val packet = DatagramPacket(buf, buf.size)
            udp.receive(packet)
            // The answer is JSON that names the HTTP port as a string.
            assertEquals("41210", JSONObject(String(buf, 0, packet.length)).getString("httpServerPort"))
        }

        // An incremental update without "values" removes that item from the pushed list.
        val client = OkHttpClient()
        // This helper posts a body to /callnumber and closes the response unread, since only what
        // reaches the hub is checked.
        fun send(body: String) = client.newCall(Request.Builder().url("http://127.0.0.1:41210/callnumber")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
        // fullUpdate sets the list to item 1 showing A1.
        send("{\"method\":\"fullUpdate\",\"data\":[{\"itemId\":\"1\",\"values\":[\"A1\"]}]}")
        assertTrue(await(5000) { calls.last().toString().contains("A1") })
        // This addUpdate names item 1 again with no values.
        send("{\"method\":\"addUpdate\",\"data\":[{\"itemId\":\"1\"}]}")
        // An empty array proves that item 1 was taken out and nothing else was left.
        assertTrue(await(5000) { calls.last().length() == 0 })
    }
}
