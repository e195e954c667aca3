// Test: the IoT gateway's LAN API "report", served off the main thread, uploads each record as an upt_json event for the
// screen (through EventReporter, whose upload runs on the main task), and the gateway still answers after it.
package com.dorsazo.iot

import host.await
import host.awaitOwnServer
import host.startScreen
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class IotGatewayReportTest {
    private val cloud = StandInCloud(0, mapOf("upt_json" to "{\"rst\":\"ok\",\"data\":{}}"))

    @After
    fun stopCloud() = cloud.stop()

    private fun post(body: String): String {
        val future = Executors.newSingleThreadExecutor().submit(Callable {
            val conn = URL("http://127.0.0.1:12563/").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        })
        assertTrue(await { future.isDone })
        return future.get()
    }

    @Test
    fun reportUploadsEachRecordAndTheGatewayGoesOn() {
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test")
        val module = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        }
        startScreen(ScreenInfo(id = 42, name = "lobby"), emptyMap(), "lobby-json", netcore = module)
        assertTrue(awaitOwnServer(12563))

        val report = "{\"method\":\"report\",\"data\":{\"report-key\":\"temp\",\"mac\":\"m9\",\"report-policy\":\"every-60s\"," +
            "\"records\":[{\"t\":21.5},{\"t\":22.0}]}}"
        assertTrue(post(report).contains("\"rst\":\"ok\""))
        assertTrue(await { cloud.allParams.count { it.contains("event_ds_abn_rpt") } == 2 })
        val events = cloud.allParams.filter { it.contains("event_ds_abn_rpt") }
        assertTrue(events.all { it.contains("\"sid\":\"42\"") && it.contains("\"event\":\"temp\"") })
        // two uploads in flight at once: either may arrive first
        assertTrue(events.toString(), events.any { it.contains("{\\\"t\\\":21.5,\\\"mac\\\":\\\"m9\\\"}") })
        assertTrue(events.toString(), events.any { it.contains("{\\\"t\\\":22,\\\"mac\\\":\\\"m9\\\"}") })
        // The uploads' answers come back without a crash (it would end the program 2 s later), and the gateway goes on serving.
        assertFalse(await(3000) { ShadowLog.getLogs().any { it.msg?.contains("[GlobalCrashHandler][uncaughtException()]") == true } })
        assertTrue(post(report).contains("\"rst\":\"ok\""))
    }
}
