package app.hardware2

import android.os.Looper
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import host.feedUntil
import org.junit.Assert.assertTrue
import state.AppState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A ZigBee module plugged in gets the info query, then the AT switch to protocol mode. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class ZigbeeManagerTest {
    @Test
    fun zigbeeModuleGetsQueryAndAtModeSwitch() {
        Services.startPending()
        val module = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB Serial")
        val pieces = listOf(String(byteArrayOf(0xFE.toByte(), 0x01, 0xFE.toByte(), 0xFF.toByte()), Charsets.ISO_8859_1),
            "+++", "AT+MODE=3", "AT+RMODE=0", "AT+EXIT")
        // Each write goes through the manager's thread pool, and Robolectric's SystemClock.sleep does not
        // wait, so the writes may land in any order.
        assertTrue(await(60000) {
            val written = String(module.written(), Charsets.ISO_8859_1)
            written.length == pieces.sumOf { it.length } && pieces.all { it in written }
        })
        assertTrue(ZigbeeManager.mode == ZigbeeManager.ZigbeeMode.Protocol)

        // In penetrate mode a byte from the module (its rssi) gets the device-info reply: FC, length
        // 0x2C, 03 01, address 00 00, then the FF 66 01 frame of 26 info bytes ending in the rssi and FE.
        ZigbeeManager.mode = ZigbeeManager.ZigbeeMode.Penetrate
        val reply = String(byteArrayOf(0xFC.toByte(), 0x2C, 0x03, 0x01, 0, 0, 0xFF.toByte(), 0x66, 0x01), Charsets.ISO_8859_1)
        fun replies() = String(module.written(), Charsets.ISO_8859_1).split(reply).drop(1).map { it.take(37) }
        assertTrue(feedUntil(module, byteArrayOf(0x30)) { replies().any { it.endsWith("0\u00FE") } })

        // Each byte moves the switch back to protocol mode to 10 s after it: a second byte 6 s on keeps
        // penetrate mode past the first byte's 10 s, until the second byte's 10 s end it. The clock
        // moves only by those 6 s steps while the second byte is fed.
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofSeconds(6))
        val end = System.currentTimeMillis() + 20000
        while (replies().none { it.endsWith("1\u00FE") } && System.currentTimeMillis() < end) {
            module.feed(byteArrayOf(0x31))
            Thread.sleep(1000)
        }
        assertTrue(replies().any { it.endsWith("1\u00FE") })
        main.idleFor(Duration.ofSeconds(6))
        Thread.sleep(1000)
        assertTrue(ZigbeeManager.mode == ZigbeeManager.ZigbeeMode.Penetrate)
        assertTrue(await { ZigbeeManager.mode == ZigbeeManager.ZigbeeMode.Protocol })

        // A distance frame (59 59 ...) cut short is reported as the device's error, with its bytes.
        assertTrue(feedUntil(module, byteArrayOf(0x59, 0x59, 0x01)) { AppState.errorMessage == "595901" })
    }
}
