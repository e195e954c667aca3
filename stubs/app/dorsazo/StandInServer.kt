// Stand-in for the companion app com.dorsazo.server as a whole: its root binder
// (stubs/app/netcore/StandInNetCore.kt) with the "netcore", "screen" and "im" modules, all fed
// from the one JSON file a run names (-Dstandin.server; stubs/server.example.json shows the keys)
// and IM messages from a file or a named pipe (-Dstandin.im). Edits to the file while the run goes on
// reach the program as the server's screen, config and on/off changes.
package app.dorsazo

import android.app.Application
import android.util.Log
import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import app.netcore.StandInServerApi
import app.screen.StandInScreenModule
import java.io.File

object StandInServer {
    /**
     * Installs the server app; im names a file of messages or a named pipe (the forked test JVM's
     * stdin is surefire's own channel), or is null for none.
     */
    @JvmStatic
    @JvmOverloads
    fun install(app: Application, path: String, im: String?, shell: android.os.IBinder? = null): StandInServerApi {
        val data = StandInNetCoreModule.readFile(path)
        val screen = StandInScreenModule().apply { update(data) }
        val imModule = StandInImModule()
        val server = StandInNetCoreModule.install(app, StandInNetCoreModule.versionOf(data),
            StandInNetCoreModule.fromJson(data), mapOf("screen" to screen, "im" to imModule) + (if (shell != null) mapOf("shell" to shell) else emptyMap()))
        watch(File(path), screen)
        if (im != null) {
            imModule.feed { File(im).bufferedReader() }
        }
        return server
    }

    /** Hands the screen module the file's data again each time the file changes. */
    private fun watch(file: File, screen: StandInScreenModule) {
        Thread({
            var modified = file.lastModified()
            while (true) {
                Thread.sleep(500)
                if (file.lastModified() == modified) continue
                modified = file.lastModified()
                try {
                    screen.update(StandInNetCoreModule.readFile(file.path))
                } catch (e: Exception) {
                    Log.w("StandInServer", "unreadable ${file.path}: $e")
                }
            }
        }, "standin-server-file").apply { isDaemon = true }.start()
    }
}
