// Test: the queue module as MApplication registers it: with "qxt_call" {"qxt_sn","qxt_token"} in the
// screen config it opens the register WebSocket at wss://orderqueuebridge.acewill.net, stores what the
// bridge sends, opens the login socket with the shop id, and on a login message POSTs the signed
// report to https://api.acewill.net and pushes the table numbers. The bridge and API are one TLS stand-in
// on this machine (both hosts in netcore.loopback.hosts), trusted through the root CA the companion app
// hands NetCore.
package callnum2

import callnum.client.SocketPrefs
import com.dorsazo.data.ScreenInfo
import host.await
import host.lockPort
import host.callsOf
import host.startScreen
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CallNumService2Test {
    /**
     * certificateAuthority(0) builds a root that may sign leaf certificates but no intermediate
     * CA; the program is handed this root to trust.
     */
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in root").build()
    /**
     * Synchronized because the WebSocket listeners add paths on server threads while the test
     * thread reads the list.
     */
    private val opened: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile because the dispatcher writes it on a server thread and the test reads it after
     * await.
     */
    @Volatile private var reportForm = ""
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun registersLogsInAndPushesTableNumbers() {
        // One leaf names both hostnames, so a single HTTPS server answers for the bridge and the
        // API.
        val cert = HeldCertificate.Builder().signedBy(root)
            .addSubjectAlternativeName("orderqueuebridge.acewill.net").addSubjectAlternativeName("api.acewill.net").build()
        // false means the server speaks TLS directly rather than behind a CONNECT tunnel.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Every register path is upgraded to a WebSocket; any other request is treated as
                // the report POST.
                if (path.startsWith("/api/register")) {
                    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            opened.add(path)
                            // The first socket, whose sid is the configured token, gets the
                            // registration body with shop id 7 and the keys; any other socket, the
                            // login one, gets a queue_change message instead.
                            webSocket.send(
                                if (path.contains("sid=tok-1")) "{\"body\":\"{\\\"appkey\\\":\\\"key-9\\\",\\\"appid\\\":\\\"app-9\\\",\\\"shop_id\\\":\\\"7\\\",\\\"cashier_id\\\":\\\"3\\\"}\"}"
                                else "{\"type\":\"queue_change\"}")
                        }
                    })
                }
                // Kept so the test can check that the signed form carried the app id from
                // registration.
                reportForm = request.body.readUtf8()
                // The reply nests the table list as a JSON string inside res; its two entries hold
                // the prefixes and current numbers the pushed calls must show.
                return MockResponse().setBody("{\"errmsg\":\"OK\",\"res\":\"{\\\"tableList\\\":[" +
                    "{\\\"qtMin\\\":\\\"1\\\",\\\"qtMax\\\":\\\"2\\\",\\\"qtNumPrefix\\\":\\\"A\\\",\\\"curNumber\\\":\\\"12\\\"}," +
                    "{\\\"qtMin\\\":\\\"3\\\",\\\"qtMax\\\":\\\"4\\\",\\\"qtNumPrefix\\\":\\\"C\\\",\\\"curNumber\\\":\\\"5\\\"}]}\"}")
            }
        }
        // Fixed port 443 is locked first because the program dials the standard HTTPS port and
        // another test JVM may need it too.
        lockPort(443)
        server.start(InetAddress.getLoopbackAddress(), 443)
        // Sends both hostnames to the loopback server; stop clears the property so it does not
        // leak into other tests.
        System.setProperty("netcore.loopback.hosts", "orderqueuebridge.acewill.net,api.acewill.net")

        val calls = callsOf("qixintian")
        // ca passes the root certificate's DER bytes, so the program trusts the server's leaf.
        startScreen(ScreenInfo(id = 1, name = "call01"), mapOf("qxt_call" to "{\"qxt_sn\":\"SN1\",\"qxt_token\":\"tok-1\"}"),
            ca = root.certificate.encoded)

        assertTrue(await { calls.isNotEmpty() })
        // The second socket uses the shop id 7 from the registration body as its sid, in place of
        // the token.
        assertEquals(listOf("/api/register?sid=tok-1&termId=SN1", "/api/register?sid=7&termId=SN1"), opened.toList())
        // The shop id from the registration body is also saved in preferences as a long.
        assertEquals(7L, SocketPrefs.getShopId(RuntimeEnvironment.getApplication(), 0L))
        assertTrue(reportForm.contains("app-9"))
        val tables = calls.last()
        // The pushed array does not follow the reply's order: index 1 holds A12, index 0 holds C5,
        // and index 2, absent from the reply, shows 0.
        assertEquals("A12", tables.getJSONObject(1).getJSONArray("values").getString(0))
        assertEquals("C5", tables.getJSONObject(0).getJSONArray("values").getString(0))
        assertEquals("0", tables.getJSONObject(2).getJSONArray("values").getString(0))
    }
}
