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

/** The RFID reader on "USB2.0-Ser!" (type 3): a 17-byte tag frame becomes askeyboard with the tag's EPC. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class RfidTagTest {
    @Test
    fun tagFrameGivesEpc() {
        Services.startPending()
        val reader = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB2.0-Ser!")
        val epc = "E28011702000000000001234"
        // Two head bytes, then the 24 hex digits packed pairwise into 12 bytes ("E2" becomes
        // 0xE2), then three tail bytes: 17 bytes in all.
        val frame = byteArrayOf(0x1A, 0x0E) + epc.chunked(2).map { it.toInt(16).toByte() } + byteArrayOf(0x00, 0x00, 0x0D)
        assertTrue(feedUntil(reader, frame) {
            broadcasts().any { it.action == "action.inputevent.askeyboard" && it.getStringExtra("device_type") == "RFID_JT_6210" && it.getStringExtra("content") == epc }
        })
    }
}
