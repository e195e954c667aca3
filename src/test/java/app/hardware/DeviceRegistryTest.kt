// Test: DeviceRegistry.refresh on its worker thread registers the device list with the cloud
// (screen_exp_register, with the screen id from the server's screen module) and broadcasts it.
package app.hardware

import host.broadcasts
import host.await
import android.os.Looper
import app.device.BasicDeviceInfo
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceRegistryTest {
    /**
     * Port 0 lets the cloud take a free port, which is read back through cloud.port.
     */
    private val cloud = StandInCloud(0, mapOf("screen_exp_register" to
        "{\"rst\":\"ok\",\"req_id\":1,\"req_method\":\"screen_exp_register\",\"data\":[{\"status\":1}]}"))

    @After
    fun stopCloud() = cloud.stop()


    @Test
    fun refreshRegistersAndBroadcastsTheDeviceList() {
        // Routes the cloud's hostname to the local machine so the node URL reaches this server.
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test")
        val app = RuntimeEnvironment.getApplication()
        val module = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            // The token is valid for a day from now, so it has not expired when the registry uses
            // it.
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        }
        // The screen module supplies the screen id 42 that the registration carries.
        val screen = StandInScreenModule().apply { screenInfo = ScreenInfo(id = 42, name = "lobby"); screenApi = "lobby-json" }
        StandInNetCoreModule.install(app, 20030000, module, mapOf("screen" to screen))
        // Runs the main-looper work that install posted before the registry is used.
        shadowOf(Looper.getMainLooper()).idle()

        val registry = DeviceRegistry.getInstance()
        registry.addDevice(BasicDeviceInfo("camera", "C1", "1133", "2085", "d", "m", "1.0", DeviceRegistry.DeviceType2.USB_CAMERA))
        // refresh returns before its work is done, because it runs on the registry's worker
        // thread; hence the waits below.
        registry.refresh()

        // The cloud's rst ok is read as status 1 and logged as a success.
        assertTrue(await { ShadowLog.getLogsForTag("Hardware").any { it.msg.endsWith("[Report Msg Success]") } })
        // Filtering on "register" must leave exactly one call, which names the host, the method
        // and token tok.
        assertEquals(listOf("gc.cloud.test screen_exp_register tok"), cloud.calls.filter { "register" in it }) // the IoT gateway started at boot asks too
        // The last broadcast with the local device state action carries the list as a JSON string
        // in content.
        val sent = broadcasts().last { it.action == "action.com.dorsazo.hardware.localdevicestate" }
        val list = JSONArray(sent.getStringExtra("content"))
        assertEquals(1, list.length())
        assertEquals("1133", list.getJSONObject(0).getString("vid"))
        // The device type is sent by its enum name.
        assertEquals("USB_CAMERA", list.getJSONObject(0).getString("type"))
    }
}
