// Test: the Helens APIs against the brand's ERP API (the vendor stand-in over HTTPS, through
// netcore.loopback.hosts): registering the device succeeds, the QR request returns the "qr" field,
// and a queue-status reply with success false fails with the server's message.
package com.dorsazo.callnum.helens

import apirequest.ResultCallback
import ashy.earl.common.app.App
import com.dorsazo.net.ApiRequest
import app.netcore.StandInNetCoreModule
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.callnum.helens.call.GetCallListApi
import com.dorsazo.callnum.helens.call.GetHelensQRApi
import com.dorsazo.callnum.helens.call.RegisterApi
import com.dorsazo.net.NetCoreException
import host.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelensApiTest {
    private val host = "erpapi.example"
    /**
     * Only two paths answer. The registerDevice answer carries both success true and the "qr"
     * field read by the register and QR checks. The queue-status answer is success false with the
     * message checked at the end.
     */
    private val erp = StandInVendorApi(443, mapOf(
        "/innerApi/getui/registerDevice" to "{\"success\":true,\"qr\":\"https://qr/1\"}",
        "/innerApi/line/getDiningQueueStatus" to "{\"success\":false,\"message\":\"store closed\"}",
    ), listOf(host))

    /**
     * The server stops after each test, so port 443 is free again for the next server.
     */
    @After
    fun stop() = erp.stop()

    @Test
    fun registerQrAndQueueStatus() {
        // The property lists host names to be reached on the loopback interface, so the APIs talk
        // to the local server instead of the network.
        System.setProperty("netcore.loopback.hosts", host)
        // The server's CA certificate is placed in the netcore module's files so that the HTTPS
        // certificate is accepted.
        val netcore = StandInNetCoreModule().apply { files["stand-in-ca"] = erp.caCertificate }
        // The netcore module is installed before any request is made, and all three requests below
        // go through it.
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, netcore, emptyMap())

        // The three callbacks may come in any order. Each one writes one key, holding the result
        // or else the exception, so a size of 3 means all have answered.
        val results = HashMap<String, Any?>()
        RegisterApi("s1", "cid1", "42").makeRequest(ResultCallback<Boolean, NetCoreException> { r, e -> results["register"] = r ?: e })
        GetHelensQRApi("s1", "cid1").makeRequest(ResultCallback<String, NetCoreException> { r, e -> results["qr"] = r ?: e })
        // Without retries: a failed reply would otherwise be retried every 5 s.
        GetCallListApi("s1").makeRequest(ResultCallback<String, NetCoreException> { r, e -> results["list"] = r ?: e }, App.apiTask, ApiRequest.NO_RETRY)
        // All three answers must arrive within twenty seconds.
        assertTrue(await(20000) { results.size == 3 })

        assertEquals(true, results["register"])
        assertEquals("https://qr/1", results["qr"])
        // A success-false reply comes to the callback as a NetCoreException whose text holds the
        // server's message.
        assertTrue((results["list"] as NetCoreException).toString().contains("store closed"))
        // The register request is a POST with storeId and getUiClientId as query parameters, in
        // that order. Their values come from the constructor's first two arguments.
        assertTrue(erp.requests.any { it.startsWith("POST /innerApi/getui/registerDevice?storeId=s1&getUiClientId=cid1") })
    }
}
