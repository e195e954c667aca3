// Test: ScreenClient2 gets screen info and config from the server's "screen" module (the server
// stand-in, stubs/app/screen/StandInScreenModule.kt) and fires its listeners once per change.
package app.screen

import host.await
import android.os.Looper
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenClient2Test {
    private val info = ScreenInfo(id = 42, name = "lobby", shopId = 7, shopName = "shop")
    private val state = ScreenFetchState("fetched", "ok", 1)
    /**
     * Version 1; config2 below differs from it in both version and the callnum value.
     */
    private val config = ConfigInfo(1, mapOf("callnum" to "{\"enable\":true}"))
    private val onOffs = listOf(OnOffs("s"))


    @Test
    fun deliversScreenInfoAndConfigOncePerChange() {
        // Each callback appends to its own list, so the test counts deliveries and does not just
        // look at final values.
        val screens = ArrayList<Pair<ScreenInfo, String>>()
        val states = ArrayList<ScreenFetchState>()
        val offs = ArrayList<List<OnOffs>>()
        val configs = ArrayList<ConfigInfo>()
        val client = ScreenClient2.getInstance()
        client.addScreenListener(object : ScreenListener {
            override fun onScreenInfoChanged(info: ScreenInfo, apiStr: String) { screens.add(info to apiStr) }
            override fun onScreenFetchStateChanged(state: ScreenFetchState) { states.add(state) }
            override fun onOnOffChanged(onOffs: List<OnOffs>) { offs.add(onOffs) }
        })
        client.addConfigListener(object : ConfigListener {
            override fun onConfigChanged(config: ConfigInfo) { configs.add(config) }
            override fun onConfigExtraInfo(key: String, info: String) {}
        })
        // The (empty) cache is restored first; its last value is the on/off list.
        assertTrue(await(5000) { offs.isNotEmpty() })
        // Drops what the cache restore delivered, so the assertions below count only what the
        // server sends.
        screens.clear(); offs.clear()

        val module = StandInScreenModule()
        module.screenInfo = info
        module.screenApi = "lobby-json"
        module.fetchState = state
        module.config = config
        module.onOffs = onOffs
        // Installing the net-core module with the screen module is what connects the client to the
        // server; the on/off list again arrives last, so its arrival means the other values are
        // in.
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(), mapOf("screen" to module))
        assertTrue(await(5000) { offs.isNotEmpty() })

        assertEquals(listOf(info to "lobby-json"), screens)
        assertEquals(listOf(state), states)
        assertEquals(listOf(config), configs)
        assertEquals(listOf(onOffs), offs)
        assertEquals(info, client.getScreenInfo())
        // Config values are raw JSON strings keyed by module name, handed back unparsed.
        assertEquals("{\"enable\":true}", client.getConfigInfo()!!.configs["callnum"])

        // The same config again changes nothing; a new one fires once.
        val config2 = ConfigInfo(2, mapOf("callnum" to "{\"enable\":false}"))
        // Pushing the config already delivered must not fire the listener; only config2 adds an
        // entry.
        module.pushConfig(config)
        module.pushConfig(config2)
        // Drained so that any listener calls posted to the main thread have run before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(config, config2), configs)
        // A config change leaves screen info alone: there is still the single delivery from the
        // first fetch.
        assertEquals(1, screens.size)
    }
}
