/*
 * Starts the pending services, then attaches serial adapters by product name and checks how each
 * is opened. A CP2102 opens at the baud rate stored in preferences and registers as RADAR. Bytes
 * fed to it then move DisplayScaleConfig's offset. "USB2.0-Ser!" opens at 115200, and an unknown
 * name is never opened, so its baud rate stays -1.
 */
package com.dorsazo.hardware.usb2Serial.task

import app.device.FirmwareDeviceInfo
import app.hardware.DeviceRegistry
import app.hardware.receiver.DisplayScaleConfig
import app.rfid.PreferenceStore
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import host.feedUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** MApplication starts the hardware service; plugged adapters are opened by product name. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class UsbSerialConnectTaskTest {
    /**
     * Reads the shared registry under the list's own lock while the service fills it from its own
     * threads.
     */
    private fun registered(name: String) = synchronized(DeviceRegistry.devices) {
        DeviceRegistry.devices.any { it is FirmwareDeviceInfo && it.productName == name }
    }

    @Test
    fun opensByProductNameAndPreference() {
        Services.startPending()
        val app = RuntimeEnvironment.getApplication()
        // Stored before the adapter is attached, so it is opened at 128000 and not at a default.
        PreferenceStore.putPreference("cp2102_baud_rate", 128000)

        val radar = StandInUsbSerial.attach(app, "CP2102 USB to UART Bridge Controller")
        assertTrue(await { radar.baudRate() == 128000 })
        assertTrue(await { registered("RADAR") })
        // A feature point (count 1) at angle bytes 80 00: 128 / 2 / 64 = 1 degree, so the offset is 179.
        assertTrue(feedUntil(radar, byteArrayOf(0, 0, 0, 1, 0x80.toByte(), 0, 0, 0, 0, 0)) { DisplayScaleConfig.offset == 179f })

        val rfid = StandInUsbSerial.attach(app, "USB2.0-Ser!")
        assertTrue(await { rfid.baudRate() == 115200 })

        val unknown = StandInUsbSerial.attach(app, "Some Printer")
        // A condition that never holds, used only to wait 1.5 s so that an open, if one were
        // coming, would have happened.
        await(1500) { false }
        assertEquals(-1, unknown.baudRate())
    }
}
