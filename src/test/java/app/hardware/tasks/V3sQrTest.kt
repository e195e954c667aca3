package app.hardware.tasks

import app.hardware2.UsbManager2
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import hdl.DeviceManager
import hdl.StandInHdlServer
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The V3s QR task posts the unit's table number to the HDL server (a stand-in) and sends the QR text to the unit over ZigBee. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class V3sQrTest {
    /**
     * Builds an expected frame: each head value cut to a byte, then the UTF-8 text, then the end
     * byte 0xFE.
     */
    private fun frame(vararg head: Int, text: String) =
        head.map { it.toByte() } + text.toByteArray().toList() + 0xFE.toByte()

    @Test
    fun qrFrameReachesTheUnit() {
        val hdl = StandInHdlServer(lists = mapOf("devices" to "[{\"serial_id\":\"0102030405060708\",\"table_no\":\"A3\"}]"), qr = mapOf("A3" to "QR-A3"))
        try {
            Services.startPending()
            val module = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "FT232R USB UART")
            assertTrue(await { UsbManager2.getInstance().serialHelper != null })
            DeviceManager.hdlUrl = hdl.url
            UsbManager2.getInstance().startPollTask()
            assertTrue(await { DeviceManager.getInstance().belongsToThisScreen("0102030405060708") })
            // The values 1 to 8 are the hex pairs of serial 0102030405060708, both in the bytes
            // sent and inside the expected frame.
            val id = (1..8).toList().toIntArray()

            UsbManager2.getInstance().sendBytes(ByteArray(8) { (it + 1).toByte() })
            val qr = frame(0xFC, 0x15, 1, 1, 0x66, 0xFF, 0, *id, 3, 5, text = "QR-A3")
            assertTrue(await { module.written().toList().windowed(qr.size).any { it == qr } })
        } finally {
            hdl.stop()
        }
    }
}
