package app.hardware.receiver

import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.feedUntil
import host.broadcasts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A key-call pad on the "USB-Serial Controller D" adapter (type 5): its 25-byte frame becomes the call broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class KeyCallPadTest {
    @Test
    fun padFrameGivesCallBroadcast() {
        Services.startPending()
        val pad = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB-Serial Controller D")
        // AA 55, length, F8, window 1, then the number "42" ending in BA at byte 10
        val frame = ByteArray(25).also {
            // Bytes 5 to 9 and 13 to 24 stay zero. The number sits in bytes 10 and 11 as ASCII, so
            // the broadcast must show it as the string "42".
            it[0] = 0xAA.toByte(); it[1] = 0x55; it[2] = 0x17; it[3] = 0xF8.toByte(); it[4] = 1
            it[10] = '4'.code.toByte(); it[11] = '2'.code.toByte(); it[12] = 0xBA.toByte()
        }
        assertTrue(feedUntil(pad, frame) {
            broadcasts().any { it.action == "com.dorsazo.askeyboard.call" && it.getStringExtra("content")!!.contains("\"no1_ready\":\"42\"") }
        })
    }
}
