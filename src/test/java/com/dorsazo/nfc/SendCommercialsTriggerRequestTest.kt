/*
 * Checks how a SendCommercialsTriggerRequest sent with NO_RETRY moves across two GC nodes served
 * by one StandInCloud. Three sends share the same cloud and the same installed module. The first
 * runs with the first host failing, the second with a 500 "Process logic error" reply, and the
 * third with a 403 reply. The answers map is changed and cloud.calls is cleared between sends, so
 * each count covers one send only.
 */
package com.dorsazo.nfc

import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.StandInCloud
import ashy.earl.common.app.App
import host.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * NetCore's default error handler moves the trigger on to the next GC node after a server failure
 * or a "Process logic error", and gives up on any other API error.
 */
@RunWith(RobolectricTestRunner::class)
class SendCommercialsTriggerRequestTest {
    @Test
    fun retriesOnTheNextNodeUnlessApiError() {
        // A mutable copy, so the reply for send_commercials_trigger can be swapped between the
        // sends.
        val answers = HashMap(mapOf("send_commercials_trigger" to "{\"rst\":\"ok\",\"data\":[]}"))
        val cloud = StandInCloud(0, answers)
        // finally stops the cloud even when an assertion fails.
        try {
            System.setProperty("netcore.loopback.hosts", "gc1.cloud.test,gc2.cloud.test")
            StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule().apply {
                nodes = Lookup(listOf(
                    Lookup.Node(name = "GC", baseUrl = "http://gc1.cloud.test:${cloud.port}"),
                    Lookup.Node(name = "GC", baseUrl = "http://gc2.cloud.test:${cloud.port}")))
                client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
                tokens.add(Token("t", "chat-1", System.currentTimeMillis() / 1000 + 86400))
            })
            // Idling the main looper lets the program pick up the module installed just before.
            shadowOf(Looper.getMainLooper()).idle()
            fun send(): Any? {
                var answer: Any? = null
                var done = false
                SendCommercialsTriggerRequest("key-1", 42).makeRequest({ result: String?, error: NetCoreException? ->
                    answer = result ?: error; done = true
                }, App.apiTask, ApiRequest.NO_RETRY)
                await { done }
                return answer
            }
            cloud.failHosts.add("gc1.cloud.test")
            assertEquals("{\"rst\":\"ok\",\"data\":[]}", send())
            // Each call record starts with its host, so substringBefore(' ') keeps just the node
            // that was tried.
            assertEquals(listOf("gc1.cloud.test", "gc2.cloud.test"), cloud.calls.map { it.substringBefore(' ') })
            // The request's parameters, "key-1" and 42, are sent as one JSON object inside an
            // array.
            assertEquals("[{\"trigger_nfc_key\":\"key-1\",\"screen_id\":42}]", cloud.params["send_commercials_trigger"])

            cloud.failHosts.clear()
            cloud.calls.clear()
            answers["send_commercials_trigger"] = "{\"rst\":\"error\",\"error_code\":500,\"error_msg\":\"Process logic error\"}"
            assertEquals(500, (send() as NetCoreException).code)
            // Two calls means the 500 "Process logic error" reply moved the send on to the second
            // node as well.
            assertEquals(2, cloud.calls.size)

            cloud.calls.clear()
            answers["send_commercials_trigger"] = "{\"rst\":\"error\",\"error_code\":403,\"error_msg\":\"denied\"}"
            assertEquals(403, (send() as NetCoreException).code)
            // One call means the 403 error ended the send without trying the second node.
            assertEquals(1, cloud.calls.size)
        } finally {
            cloud.stop()
        }
    }
}
