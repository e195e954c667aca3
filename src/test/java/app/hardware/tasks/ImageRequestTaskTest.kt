package app.hardware.tasks

import android.content.Context
import android.net.wifi.WifiManager
import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import app.screen.ScreenClient2
import app.screen.StandInScreenModule
import com.dorsazo.data.ScreenInfo
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import hdl.DeviceManager
import hdl.StandInHdlServer
import host.Services
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The IM command exds_func_config_ch starts the V3s image task: the HDL server's images are
 * fetched, the hotspot opens as zigbee_<screen id>, and each unit gets its credentials frame over
 * the ZigBee module ("USB Serial", device type 8).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class ImageRequestTaskTest {
    @Test
    fun imCommandOpensHotspotAndSendsCredentials() {
        val hdl = StandInHdlServer(lists = mapOf("devices" to "[{\"serial_id\":\"0102030405060708\",\"table_no\":\"A3\"}]"), files = mapOf("images" to mapOf("logo.png" to "PNG")))
        try {
            val app = RuntimeEnvironment.getApplication()
            val im = StandInImModule()
            val screen = StandInScreenModule().apply {
                screenInfo = ScreenInfo(id = 7, name = "v3s01")
                screenApi = "v3s01"
            }
            StandInNetCoreModule.install(app, 20030000, StandInNetCoreModule(), mapOf("screen" to screen, "im" to im))
            DeviceManager.hdlUrl = hdl.url
            Services.startPending()
            val module = StandInUsbSerial.attach(app, "USB Serial")
            val query = listOf(0xFE, 0x01, 0xFE, 0xFF).map { it.toByte() }
            // The query can sit anywhere in what the adapter has written, so every 4-byte window
            // is compared.
            assertTrue(await { module.written().toList().windowed(4).any { it == query } })
            assertTrue(await { DeviceManager.getInstance().belongsToThisScreen("0102030405060708") })
            assertTrue(await { ScreenClient2.getInstance().getScreenInfo() != null && im.callback != null })

            assertTrue(im.receive("cloudapi-engine", "{\"cmd\":\"exds_func_config_ch\"}"))
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // zigbee_7 is zigbee_ plus the id 7 set in ScreenInfo.
            assertTrue(await { wifi.wifiApConfiguration?.SSID == "zigbee_7" })
            // The password is made for each opening, not taken from the screen id.
            val key = wifi.wifiApConfiguration!!.preSharedKey
            assertEquals(16, key.length)
            // The expected frame is 17 head bytes, then "zigbee_7+" (9 characters) plus the
            // 16-character key, then the end byte 0xFE. It is searched for as a window of its own
            // size.
            val frame = listOf(0xFC, 41, 1, 1, 0x66, 0xFF, 0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 25).map { it.toByte() } +
                    "zigbee_7+$key".toByteArray().toList() + 0xFE.toByte()
            assertTrue(await { module.written().toList().windowed(frame.size).any { it == frame } })
        } finally {
            hdl.stop()
        }
    }
}
