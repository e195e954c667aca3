// Test: ImClient hands a control message from the server's "im" module (a Binder stand-in) to the
// interceptor for its command, whose reply goes back through the module; other messages reach the
// listeners.
package app.im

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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImClientTest {
    /** The companion app's "im" module, answering ImService's transaction codes. */
    private class StandInImModule : Binder() {
        var callback: IBinder? = null
        val sent = ArrayList<Pair<String?, String?>>()
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.dorsazo.module.im.IImModule")
            reply!!.writeNoException()
            when (code) {
                1 -> reply.writeInt(ImClient.LOGINED)
                2 -> callback = data.readStrongBinder()
                3 -> sent.add(data.readString() to data.readString())
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }

        /** Calls the client's ImCallback onNewMsg (code 1), as the server does on a message. */
        fun receive(from: String, msg: String) {
            val data = Parcel.obtain()
            data.writeInterfaceToken("com.dorsazo.module.im.IImCallback")
            data.writeString(from)
            data.writeString(msg)
            callback!!.transact(1, data, Parcel.obtain(), 0)
        }
    }

    private class StandInServer(module: IBinder) : ServerApi.Stub() {
        val modules = hashMapOf("im" to module)
        override fun getVersion(): Int = 20030000
        override fun getService(name: String?): IBinder? = modules[name]
    }

    @Test
    fun controlMessageReachesItsCommandAndTheReplyGoesBack() {
        val im = ImClient.getInstance()
        val commands = ArrayList<String>()
        val messages = ArrayList<String>()
        val states = ArrayList<Int>()
        im.addInterceptor(object : CommandListener {
            override fun intercept(from: String, msg: String): Boolean {
                val json = ImClient.parseControlMessage(msg) ?: return false
                if (json.optString("cmd") != "a") return false
                commands.add(json.toString())
                im.sendMsg(from, "done a")
                return true
            }
        })
        im.addListener(object : ImMessageListener {
            override fun onNewMsg(from: String, msg: String) { messages.add("$from:$msg") }
            override fun onStateChanged(state: Int) { states.add(state) }
        })

        val module = StandInImModule()
        val app: Application = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer")
        shadowOf(app).setComponentNameAndServiceForBindService(component, StandInServer(module))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dorsazo.server"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.server" }
            signatures = arrayOf(DorsazoServerClient.signature2)
        })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.server")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ImClient.LOGINED), states)

        module.receive("ops", "[@ds_control@][[##json##:{\"cmd\":\"a\"}]]")
        module.receive("ops", "hello")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"cmd\":\"a\"}"), commands)
        assertEquals(listOf<Pair<String?, String?>>("ops" to "done a"), module.sent)
        assertEquals(listOf("ops:hello"), messages)
    }
}
