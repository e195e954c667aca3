// Test: the Resto push websocket and open API against a LAN POS stand-in (OkHttp's MockWebServer):
// an EVENT_CALL_ORDER_FINISHED event whose data is a JSON string reaches the listener as
// {localOrderId, orderNo, clear}, TokenApi returns the POS's "biz-data" token, and KdsUserInfoApi
// posts its device number to the POS's host and port and returns the called numbers.
package com.dorsazo.callnum.Resto

import apirequest.ResultCallback
import com.dorsazo.net.NetCoreException
import com.google.gson.JsonObject
import host.await
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.Response
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestoTest {
    /**
     * The data field holds a JSON string inside the JSON, escaped twice in the Kotlin source. The
     * client has to parse it a second time to give the listener localOrderId, orderNo and clear as
     * fields.
     */
    private val event = "{\"body\":{\"eventType\":\"EVENT_CALL_ORDER_FINISHED\"," +
        "\"data\":\"{\\\"localOrderId\\\":\\\"1\\\",\\\"orderNo\\\":\\\"A1\\\",\\\"clear\\\":true}\"}}"
    /**
     * One server answers all three paths by matching the request path, and any other path gets
     * 404. It starts when the test instance is built, and stop shuts it down after each test.
     */
    private val pos = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/push" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    // Sends the event as soon as the socket opens, so the client gets it without a
                    // request of its own.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        webSocket.send(event)
                    }

                    // Echoes the close code so the client's disconnect can finish the close
                    // handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, null)
                    }
                })
                "/local-open/getOpenAPIToken" -> MockResponse().setBody("{\"biz-data\":\"tok-1\"}")
                "/saas/kds/getKDSUserInfo/v2" -> MockResponse().setBody("{\"code\":\"000\",\"data\":{\"called\":" +
                    "[{\"visitorCode\":\"A12\",\"tableName\":\"T3\"}],\"unCook\":[]}}")
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    @After
    fun stop() = pos.shutdown()

    @Test
    fun finishedOrderEventAndToken() {
        val events = ArrayList<JsonObject>()
        val client = WebSocketClient("ws://127.0.0.1:${pos.port}/push")
        client.setListener { events.add(it) }
        client.connect()
        // Polls for up to 10 s until the listener has received the first event.
        assertTrue(await(10000) { events.isNotEmpty() })
        assertEquals("A1", events[0].get("orderNo").asString)
        assertEquals("1", events[0].get("localOrderId").asString)
        assertTrue(events[0].get("clear").asBoolean)
        client.disconnect()

        var token: String? = null
        // Host and port go in as separate strings. The callback's result is the biz-data value.
        TokenApi("127.0.0.1", pos.port.toString())
            .makeRequest(ResultCallback<String, NetCoreException> { result, _ -> token = result })
        assertTrue(await(10000) { token != null })
        assertEquals("tok-1", token)

        var called: JSONArray? = null
        KdsUserInfoApi("127.0.0.1", pos.port.toString(), "D1")
            .makeRequest(ResultCallback<JSONArray, NetCoreException> { result, _ -> called = result })
        assertTrue(await(10000) { called != null })
        // The POS's called entry arrives as an object with visitorCode, and the test expects its
        // code at index 0 of a values array.
        assertEquals("A12", called!!.getJSONObject(0).getJSONArray("values").getString(0))
        // requestCount bounds the loop, so takeRequest never blocks. The KDS request is picked by
        // its path from among the websocket and token requests.
        val sent = (0 until pos.requestCount).map { pos.takeRequest() }.first { it.path == "/saas/kds/getKDSUserInfo/v2" }
        assertTrue(sent.body.readUtf8().contains("\"wcDeviceNo\":\"D1\""))
    }
}
