package com.dorsazo.hardware.usb2Serial.task

import app.device.FirmwareDeviceInfo
import app.hardware.DeviceRegistry
import app.rfid.PreferenceStore
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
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
    private fun registered(name: String) = synchronized(DeviceRegistry.devices) {
        DeviceRegistry.devices.any { it is FirmwareDeviceInfo && it.productName == name }
    }

    @Test
    fun opensByProductNameAndPreference() {
        Services.startPending()
        val app = RuntimeEnvironment.getApplication()
        PreferenceStore.putPreference("cp2102_baud_rate", 128000)

        val radar = StandInUsbSerial.attach(app, "CP2102 USB to UART Bridge Controller")
        assertTrue(await { radar.baudRate() == 128000 })
        assertTrue(await { registered("RADAR") })

        val rfid = StandInUsbSerial.attach(app, "USB2.0-Ser!")
        assertTrue(await { rfid.baudRate() == 115200 })

        val unknown = StandInUsbSerial.attach(app, "Some Printer")
        await(1500) { false }
        assertEquals(-1, unknown.baudRate())
    }
}
