package keycall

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
        ShadowBuild.setModel("rk3399-mid")
        Services.startPending()
        val app = RuntimeEnvironment.getApplication()
        val pad = DatagramSocket()
        val sent = { msg: String ->
            val bytes = msg.toByteArray()
            pad.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 9999))
        }
        fun keyEvent(content: String) = shadowOf(app).broadcastIntents.any {
            it.action == "action.inputevent.askeyboard" && it.getStringExtra("content") == content
        }
        assertTrue(await { sent("12号桌呼叫").let { keyEvent("HY2610N3:12:Call") } })
        sent("7号桌结账")
        assertTrue(await { keyEvent("HY2610N3:7:Bill") })
        sent("wddzp_calling_change")
        assertTrue(await {
            shadowOf(app).broadcastIntents.any { it.action == "com.dorsazo.askeyboard.call" && it.getStringExtra("content") == "wddzp_calling_change" }
        })
        pad.close()
    }
}
