package app.hardware.receiver

import app.screen.ScreenClient2
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import host.feedUntil
import host.broadcasts
import host.startScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import state.AppState

/**
 * A key-call pad on the "USB-Serial Controller D" adapter (type 5): its 25-byte frame becomes the call broadcast.
 * On a screen named "call#1" only window 1's frames call, and the same number calls again once its 2 s block ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class KeyCallPadTest {
    @Test
    fun padFrameGivesCallBroadcast() {
        Services.startPending()
        val pad = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB-Serial Controller D")
        // AA 55, length, F8, window 1, then the number "42" ending in BA at byte 10
        val frame = ByteArray(25).also {
            it[0] = 0xAA.toByte(); it[1] = 0x55; it[2] = 0x17; it[3] = 0xF8.toByte(); it[4] = 1
            it[10] = '4'.code.toByte(); it[11] = '2'.code.toByte(); it[12] = 0xBA.toByte()
        }
        fun calls(number: String) = broadcasts().count {
            it.action == "com.dorsazo.askeyboard.call" && it.getStringExtra("content")!!.contains("\"no1_ready\":\"$number\"")
        }
        assertTrue(feedUntil(pad, frame) { calls("42") > 0 })

        // With the server app come the device reports, which the cloud stand-in answers.
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test")
        val cloud = StandInCloud(0, mapOf("screen_exp_register" to "{\"rst\":\"ok\",\"req_id\":1,\"req_method\":\"screen_exp_register\",\"data\":[{\"status\":1}]}"))
        startScreen(ScreenInfo(id = 1, name = "call#1"), emptyMap(), "call#1", netcore = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        })
        assertTrue(await { ScreenClient2.getInstance().getScreenInfo()?.name == "call#1" && AppState.callNumber == -1 })
        frame[11] = '3'.code.toByte()
        assertTrue(feedUntil(pad, frame) { calls("43") >= 2 })
        cloud.stop()
    }
}
