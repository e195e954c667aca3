// Test: RemoteShell declares its commands to the server's "shell" module and runs one the module executes, publishing its output.
package com.dorsazo.shell

import host.await
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import app.dorsazo.api.ServerApi
import app.dorsazo.client.DorsazoServerClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteShellTest {
    /**
     * Answers bindService as the server. getService gives the shell module for "shell" and null
     * for any other name.
     */
    private class StandInServer(module: IBinder) : ServerApi.Stub() {
        val modules = hashMapOf("shell" to module)
        override fun getVersion(): Int = 20030000
        override fun getService(name: String?): IBinder? = modules[name]
    }

    /**
     * Records the parsed arguments and replies with the -n option's value, defaulting to 0.
     */
    private class Cmd(name: String) : ShellCommand(name, "desc", "help line") {
        var seen: ShellCommand.Args? = null
        override fun handleCmd(output: ShellCommand.CmdOutput, args: ShellCommand.Args) {
            seen = args
            output.sendOk("n=" + args.getIntOption("-n", 0))
        }
    }


    @Test
    fun runsRegisteredCommandAndPublishesItsOutput() {
        val c = Cmd("c")
        // c is added before any connection and is expected to be declared once the client
        // connects.
        RemoteShell.getInstance().addHandler(c)

        val module = StandInShellModule()
        val app: Application = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer")
        // A bindService to the server's component is answered with this StandInServer.
        shadowOf(app).setComponentNameAndServiceForBindService(component, StandInServer(module))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dorsazo.server"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.server" }
            // The installed package carries DorsazoServerClient.signature2 as its signature.
            signatures = arrayOf(DorsazoServerClient.signature2)
        })
        // The test sends the package-added broadcast to set off the connection, and the await
        // below waits until the commands are declared.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.server")))
        assertTrue(await(5000) { module.commands.isNotEmpty() })
        // A command added once connected is declared at once.
        RemoteShell.getInstance().addHandler(Cmd("d"))
        // (The program's own commands, such as the call-number hub's, are declared beside them.)
        val mine = module.commands.filter { it.cmd == "c" || it.cmd == "d" }
        assertEquals(listOf("c" to "desc", "d" to "desc"), mine.map { it.cmd to it.desc })
        assertEquals(listOf("help line"), mine[0].helps.toList())

        // -n takes 5 as its value, x is positional and --v is a flag, so the output is "n=5".
        val id = module.execute("t", "c", arrayOf("-n", "5", "x", "--v"))
        assertTrue(await(5000) { module.published.isNotEmpty() })
        // A published entry holds the package name, the id returned by execute, a flag that is
        // false here, and the output.
        assertEquals(listOf(app.packageName, id, false, "n=5"), module.published[0])
        assertEquals(listOf("x"), c.seen!!.positional)
        assertEquals(setOf("--v"), c.seen!!.flags)

        val helpId = module.execute("t", "c", arrayOf("--help"))
        assertTrue(await(5000) { module.published.size == 2 })
        // --help publishes with the flag true. The text is built from the name, the description
        // and the help lines.
        assertEquals(listOf(app.packageName, helpId, true, "c: desc\nhelp line"), module.published[1])
    }
}
