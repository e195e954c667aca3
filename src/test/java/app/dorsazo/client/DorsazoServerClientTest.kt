// Test: DorsazoServerClient's connection states against a stand-in server root binder.
package app.dorsazo.client

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import app.dorsazo.api.ServerApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DorsazoServerClientTest {
    /** The server app's root binder; its process dies when alive turns false. */
    private class StandInServer : ServerApi.Stub() {
        /**
         * Read through isBinderAlive; the test sets it false to play a dead server process.
         */
        var alive = true
        val modules = HashMap<String, IBinder>()
        override fun getVersion(): Int = 20030000
        /**
         * Returns the binder registered under a module's name, or null for any other name.
         */
        override fun getService(name: String?): IBinder? = modules[name]
        override fun isBinderAlive(): Boolean = alive
    }

    /**
     * Records every ServerApi handed to the module, with null when the server goes away.
     */
    private class RecordingModule : ServiceModule<IInterface>("test") {
        val remotes = ArrayList<ServerApi?>()
        /**
         * Wraps the raw binder in an IInterface whose asBinder returns it.
         */
        override fun asInterface(binder: IBinder): IInterface = IInterface { binder }
        override fun onRemoteChanged(remote: ServerApi?) {
            remotes.add(remote)
        }
    }

    @Test
    fun statesFollowTheServerPackageAndItsBinder() {
        val app: Application = RuntimeEnvironment.getApplication()
        val client = DorsazoServerClient.instance
        // With the server package not yet installed, the client reports state 4.
        assertEquals(4, client.state)
        val states = ArrayList<Int>()
        client.addListener { states.add(it) }
        val module = RecordingModule()
        client.registerModule(module)

        val server = StandInServer().apply { modules["test"] = Binder() }
        val component = ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer")
        // Robolectric hands this binder to any bindService call for the server's component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, server)
        // The package is installed with the client's signature2 as its signature.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dorsazo.server"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.server" }
            signatures = arrayOf(DorsazoServerClient.signature2)
        })
        // The package-added broadcast prompts the client to bind; idling the main looper runs the
        // receiver and the connection callback.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.server")))
        shadowOf(Looper.getMainLooper()).idle()
        // Binding goes through state 2 and then 3, and the module receives the server API once.
        assertEquals(listOf(2, 3), states)
        assertEquals(listOf<ServerApi?>(server), module.remotes)
        // The version comes from the server's getVersion.
        assertEquals(20030000, client.getVersion())

        // The server process dies: modules lose the API, the client falls back to 1 and binds again.
        server.alive = false
        // Plays the system's disconnect callback on the most recent connection bound.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(component)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2, 3, 1, 2, 3), states)
        // Between the two connections the module is handed null, so it drops the old API before it
        // gets the new one.
        assertEquals(listOf(server, null, server), module.remotes)
    }
}
