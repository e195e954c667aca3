// Test: the IM command ds_network_check, joined through DebugManager at start, measures the download speed (the
// download host down gives 0), reports ping "-1" without the shell, and uploads the network_check event (upt_json).
package app.netcheck

import android.os.Looper
import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import com.dorsazo.reportdata.DebugManager
import app.screen.StandInScreenModule
import host.await
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetCheckManagerTest {
    private val cloud = StandInCloud(0, mapOf("upt_json" to "{\"rst\":\"ok\",\"data\":{}}"))

    @After
    fun stopCloud() = cloud.stop()

    @Test
    fun imCommandMeasuresAndUploadsTheNetworkCheck() {
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test,downloads.example")
        val module = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        }
        val im = StandInImModule()
        val screen = StandInScreenModule().apply { screenInfo = ScreenInfo(id = 42, name = "lobby") }
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, module, mapOf("im" to im, "screen" to screen))
        shadowOf(Looper.getMainLooper()).idle()

        // DebugManager starts (and with it the check's IM command) once the call-number history has loaded.
        assertTrue(await { DebugManager.get().checkRegisterList("starbucks") })
        im.receive("ops", "[@ds_control@][[##json##:{\"cmd\":\"ds_network_check\"}]]")
        assertTrue(await { cloud.calls.contains("gc.cloud.test upt_json tok") })
        val params = cloud.params["upt_json"]!!
        assertTrue(params, params.contains("\"event\":\"network_check\"") &&
            params.contains("{\\\"speed\\\":\\\"0\\\",\\\"pack_loss\\\":\\\"-1\\\",\\\"packg_delay_avg\\\":\\\"-1\\\"}"))
    }
}
