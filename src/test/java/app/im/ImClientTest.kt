// Test: ImClient hands a control message from the server's "im" module (the server stand-in) to the
// interceptor for its command, whose reply goes back through the module; other messages reach the
// listeners.
package app.im

import android.os.Looper
import app.netcore.StandInNetCoreModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImClientTest {
    @Test
    fun controlMessageReachesItsCommandAndTheReplyGoesBack() {
        // ImClient is a singleton, so the interceptor and listener added here sit on the instance
        // that the installed module later drives.
        val im = ImClient.getInstance()
        val commands = ArrayList<String>()
        val messages = ArrayList<String>()
        val states = ArrayList<Int>()
        im.addInterceptor(object : CommandListener {
            override fun intercept(from: String, msg: String): Boolean {
                // A message without the control wrapper parses to null and the interceptor returns
                // false; that is how "hello" gets past it to the listeners.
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
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(), mapOf("im" to module))
        // Idling the main looper runs the queued work; after that the only state change seen must
        // be LOGINED.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ImClient.LOGINED), states)

        // Both messages come from "ops"; only the first wraps JSON whose cmd is a.
        module.receive("ops", "[@ds_control@][[##json##:{\"cmd\":\"a\"}]]")
        module.receive("ops", "hello")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"cmd\":\"a\"}"), commands)
        assertEquals(listOf<Pair<String?, String?>>("ops" to "done a"), module.sent)
        assertEquals(listOf("ops:hello"), messages)
    }
}
