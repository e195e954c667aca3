// Test: started by MApplication through GrantPermissionModule's release, IotGateway serves its LAN API on port 12563, registers a new device
// with the cloud (reg_ex_screens) once the change reaches DeviceChangedHandler, and fetches its table's QR from the LAN QR service
// (fixed 10.68.124.5:8020, reached through -Dnetcore.loopback.hosts) for checkConfig. The local-upgrade broadcast
// (ashy.earl.man) is taken from senders holding its signature permission and offered to checkRomUpgrade.
package com.dorsazo.iot

import host.await
import host.awaitOwnServer
import android.content.Intent
import android.os.Looper
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class IotGatewayTest {
    private val cloud = StandInCloud(0, mapOf("reg_ex_screens" to
        "{\"rst\":\"ok\",\"data\":[{\"reg_list\":[{\"device_id\":\"m1\",\"version\":\"1\",\"model\":\"x\",\"id\":7}]}]}",
        "get_ex_screen_func_config" to "{\"rst\":\"ok\",\"data\":[{\"config_list\":[{\"type\":\"led\",\"mode\":\"on\"}]}]}"))

    private val qr = StandInQrServer(8020, "https://qr.test/", setOf("T1"))

    @After
    fun stopServers() {
        cloud.stop()
        qr.stop()
    }


    private fun request(method: String, path: String, body: String?): Pair<Int, String> {
        val future = Executors.newSingleThreadExecutor().submit(Callable {
            val conn = URL("http://127.0.0.1:12563$path").openConnection() as HttpURLConnection
            conn.requestMethod = method
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            code to (if (code < 400) conn.inputStream else conn.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        })
        assertTrue(await { future.isDone })
        return future.get()
    }

    @Test
    fun servesLanApiAndRegistersDevicesWithTheCloud() {
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test,10.68.124.5")
        val app = RuntimeEnvironment.getApplication()
        val module = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        }
        val screen = StandInScreenModule().apply { screenInfo = ScreenInfo(id = 42, name = "lobby", bind = true); screenApi = "lobby-json" }
        StandInNetCoreModule.install(app, 20030000, module, mapOf("screen" to screen))
        shadowOf(Looper.getMainLooper()).idle()

        // The gateway's server comes up only after GrantPermissionModule's release (nothing to grant here).
        assertTrue(awaitOwnServer(12563))

        val register = "{\"method\":\"register\",\"data\":{\"mac\":\"m1\",\"model\":\"x\",\"version\":\"1\",\"table\":\"T1\"}}"
        assertEquals(200 to "{\"method\":\"register\", \"rst\":\"ok\", \"code\":200, \"msg\":\"OK\", \"data\":{\"id\":0}}",
            request("POST", "/", register))
        val noMac = request("POST", "/", "{\"method\":\"register\",\"data\":{\"model\":\"x\",\"version\":\"1\"}}").second
        assertTrue(noMac, noMac.contains("\"code\":503") && noMac.contains("mac is required!"))
        val unknown = request("POST", "/", "{\"method\":\"x\",\"data\":{}}").second
        assertTrue(unknown, unknown.contains("\"code\":504"))
        assertEquals(403, request("GET", "/../a", null).first)

        // The new device went to the cloud; its server id comes back on the next register.
        assertTrue(await { cloud.calls.contains("gc.cloud.test reg_ex_screens tok") })
        assertTrue(await { request("POST", "/", register).second.contains("\"data\":{\"id\":7}") })
        // Its table's QR came from the LAN QR service and is handed out with the configs.
        val checkConfig = "{\"method\":\"checkConfig\",\"data\":{\"mac\":\"m1\",\"model\":\"x\"}}"
        assertTrue(await { request("POST", "/", checkConfig).second.contains("{\"config\":\"qr\", \"content\":\"https://qr.test/T1\"}") })
        assertEquals(listOf("T1"), qr.asked.distinct())
        // A config with no link to download is handed out as it is.
        assertTrue(await { request("POST", "/", checkConfig).second.contains("\"mode\":\"on\"") })

        // The local-upgrade broadcast is taken from senders holding the signature permission, such as an
        // app signed as this one; its file is handed out for checkRomUpgrade.
        val man = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction("ashy.earl.man") }
        assertEquals("com.dorsazo.hardware.permission.LOCAL_UPGRADE", man.broadcastPermission)
        shadowOf(app).grantPermissions("com.dorsazo.hardware.permission.LOCAL_UPGRADE")
        val firmware = java.io.File(app.filesDir, "fw.bin").apply { writeText("fw") }
        app.sendBroadcast(Intent("ashy.earl.man").putExtra("path", firmware.path).putExtra("type", "orientation_0")
            .putExtra("version", "2").putExtra("model", "x"))
        val checkRom = "{\"method\":\"checkRomUpgrade\",\"data\":{\"mac\":\"m1\",\"model\":\"x\",\"version\":\"1\"}}"
        assertTrue(await { request("POST", "/", checkRom).second.contains("/temp/fw.bin") })
    }
}
