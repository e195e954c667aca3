package app.hardware2

import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A ZigBee module plugged in gets the info query, then the AT switch to protocol mode. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class ZigbeeManagerTest {
    @Test
    fun zigbeeModuleGetsQueryAndAtModeSwitch() {
        Services.startPending()
        val module = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB Serial")
        // ISO-8859-1 maps each byte to one char, so lengths count bytes: 4 + 3 + 9 + 10 + 7 = 33.
        // A total of exactly 33 with every piece present leaves no room for other writes.
        val pieces = listOf(String(byteArrayOf(0xFE.toByte(), 0x01, 0xFE.toByte(), 0xFF.toByte()), Charsets.ISO_8859_1),
            "+++", "AT+MODE=3", "AT+RMODE=0", "AT+EXIT")
        // Each write goes through the manager's thread pool, and Robolectric's SystemClock.sleep does not
        // wait, so the writes may land in any order.
        assertTrue(await(60000) {
            val written = String(module.written(), Charsets.ISO_8859_1)
            written.length == pieces.sumOf { it.length } && pieces.all { it in written }
        })
        assertTrue(ZigbeeManager.mode == ZigbeeManager.ZigbeeMode.Protocol)
    }
}
