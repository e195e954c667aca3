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
        val expected = byteArrayOf(0xFE.toByte(), 0x01, 0xFE.toByte(), 0xFF.toByte()) +
                "+++AT+MODE=3AT+RMODE=0AT+EXIT".toByteArray()
        assertTrue(await(60000) { module.written().contentEquals(expected) })
        assertTrue(ZigbeeManager.mode == ZigbeeManager.ZigbeeMode.Protocol)
    }
}
