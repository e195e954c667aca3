// Test: ScreenClient2 gets screen info and config from the server's "screen" module (a Binder
// stand-in answering the module's transactions) and fires its listeners once per change.
package app.screen

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import app.dorsazo.api.ServerApi
import app.dorsazo.client.DorsazoServerClient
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
    private val config = ConfigInfo(1, mapOf("callnum" to "{\"enable\":true}"))
    private val onOffs = listOf(OnOffs("s"))

    /** The companion app's "screen" module, answering ScreenModule's transaction codes. */
    private inner class StandInScreenModule : Binder() {
        var callback: IBinder? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.dorsazo.module.screen.IScreenModule")
            reply!!.writeNoException()
            when (code) {
                1 -> callback = data.readStrongBinder()
                2 -> { reply.writeInt(1); info.writeToParcel(reply, 0) }
                3 -> reply.writeString("lobby-json")
                4 -> { reply.writeInt(1); state.writeToParcel(reply, 0) }
                5 -> { reply.writeInt(1); config.writeToParcel(reply, 0) }
                8 -> reply.writeTypedList(onOffs)
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }

        /** Calls the client's ScreenCallback onConfigChanged (code 3), as the server does. */
        fun pushConfig(c: ConfigInfo) {
            val data = Parcel.obtain()
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback")
            data.writeInt(1)
            c.writeToParcel(data, 0)
            callback!!.transact(3, data, Parcel.obtain(), 0)
        }
    }

    private class StandInServer(module: IBinder) : ServerApi.Stub() {
        val modules = hashMapOf("screen" to module)
        override fun getVersion(): Int = 20030000
        override fun getService(name: String?): IBinder? = modules[name]
    }

    private fun await(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return done()
    }

    @Test
    fun deliversScreenInfoAndConfigOncePerChange() {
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
        screens.clear(); offs.clear()

        val module = StandInScreenModule()
        val app: Application = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer")
        shadowOf(app).setComponentNameAndServiceForBindService(component, StandInServer(module))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dorsazo.server"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.server" }
            signatures = arrayOf(DorsazoServerClient.signature2)
        })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.server")))
        assertTrue(await(5000) { offs.isNotEmpty() })

        assertEquals(listOf(info to "lobby-json"), screens)
        assertEquals(listOf(state), states)
        assertEquals(listOf(config), configs)
        assertEquals(listOf(onOffs), offs)
        assertEquals(info, client.getScreenInfo())
        assertEquals("{\"enable\":true}", client.getConfigInfo()!!.configs["callnum"])

        // The same config again changes nothing; a new one fires once.
        val config2 = ConfigInfo(2, mapOf("callnum" to "{\"enable\":false}"))
        module.pushConfig(config)
        module.pushConfig(config2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(config, config2), configs)
        assertEquals(1, screens.size)
    }
}
