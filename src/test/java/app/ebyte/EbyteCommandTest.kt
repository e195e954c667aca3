/*
 * Drives the ebyte shell command end to end. The server package is installed with the client's
 * signature and its root binder bound, and that binder hands out the shell module by name. Then a
 * USB serial adapter is attached. Once the ebyte command is registered, running it with pan 12AB
 * must write a frame to the adapter. Bytes fed back as the reply must then lead to a published
 * result for that command id.
 */
package app.ebyte

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.IBinder
import app.dorsazo.api.ServerApi
import app.dorsazo.client.DorsazoServerClient
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import com.dorsazo.shell.StandInShellModule
import host.Services
import host.await
import host.feedUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ZigBee module on the FT232R adapter gets the shell's `ebyte pan` frame and its reply is printed. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class EbyteCommandTest {
    private class StandInServer(module: IBinder) : ServerApi.Stub() {
        /**
         * Only "shell" is served; any other name gets null.
         */
        val modules = hashMapOf("shell" to module)
        override fun getVersion(): Int = 20030000
        override fun getService(name: String?): IBinder? = modules[name]
    }

    @Test
    fun panCommandWritesFrameAndPrintsReply() {
        val app = RuntimeEnvironment.getApplication()
        val shell = StandInShellModule()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer"), StandInServer(shell))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dorsazo.server"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.server" }
            signatures = arrayOf(DorsazoServerClient.signature2)
        })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.server")))
        // Starts the services that are waiting to run, now that the server can be bound.
        Services.startPending()

        val module = StandInUsbSerial.attach(app, "FT232R USB UART")
        assertTrue(await { shell.commands.any { it.cmd == "ebyte" } })
        // The returned id identifies this run in the shell's published entries.
        val id = shell.execute("t", "ebyte", arrayOf("pan", "12AB"))
        // The PAN argument 12AB appears as the bytes 0x12 and 0xAB inside the six-byte frame.
        val frame = byteArrayOf(0xFD.toByte(), 0x03, 0x03, 0x12, 0xAB.toByte(), 0xFF.toByte())
        // Searches every six-byte window of all bytes written, so the frame is found even when
        // other writes come before it.
        assertTrue(await { module.written().toList().windowed(6).any { it == frame.toList() } })
        // Feeds the reply bytes to the adapter until a published entry carries this command's id
        // in its second field.
        assertTrue(feedUntil(module, byteArrayOf(0xFA.toByte(), 0x03)) {
            shell.published.any { it[1] == id }
        })
        // The fourth field of that entry is the printed text.
        assertEquals("set pan to 12AB succeed", shell.published.first { it[1] == id }[3])
    }
}
