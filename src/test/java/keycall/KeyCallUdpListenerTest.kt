/*
 * Checks the key-call path end to end. The test starts the program's pending services, sends UDP
 * text messages to 9999 on loopback, and polls the recorded broadcasts for the broadcast each
 * message should produce. The first message doubles as a probe, resent until this JVM's listener
 * answers.
 */
package keycall

import host.broadcasts
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** A key-call pad sends its UDP message to 9999; the listener the hardware service started turns it into a key event. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class KeyCallUdpListenerTest {
    @Test
    fun padMessageBecomesKeyEvent() {
        // Set before the pending services are created, so their start code sees this model.
        ShadowBuild.setModel("rk3399-mid")
        Services.startPending()
        val app = RuntimeEnvironment.getApplication()
        val pad = DatagramSocket()
        val sent = { msg: String ->
            val bytes = msg.toByteArray()
            pad.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 9999))
        }
        fun keyEvent(content: String) = broadcasts().any {
            it.action == "action.inputevent.askeyboard" && it.getStringExtra("content") == content
        }
        // Resent until this JVM's listener has the port (a test JVM beside it may hold 9999 for a while).
        assertTrue(await(120000) { sent("12号桌呼叫").let { keyEvent("HY2610N3:12:Call") } })
        sent("7号桌结账")
        assertTrue(await { keyEvent("HY2610N3:7:Bill") })
        sent("wddzp_calling_change")
        // This message is expected under a different action, with the message text itself as its
        // content.
        assertTrue(await {
            broadcasts().any { it.action == "com.dorsazo.askeyboard.call" && it.getStringExtra("content") == "wddzp_calling_change" }
        })
        pad.close()
    }
}
