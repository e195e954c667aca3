package com.dorsazo.hardware.activity

import android.widget.EditText
import app.hardware2.UsbManager2
import com.dorsazo.hardware.R
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The serial screen's PAN button writes its frame to the ZigBee module. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class SerialConfigActivityTest {
    @Test
    fun panButtonWritesFrame() {
        Services.startPending()
        val module = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "FT232R USB UART")
        // The activity is built only once the helper exists, so the click has a port to write
        // through.
        assertTrue(await { UsbManager2.getInstance().serialHelper != null })
        val activity = Robolectric.buildActivity(SerialConfigActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.v3s_edit_panid)!!.setText("12AB9")
        activity.findViewById<android.view.View>(R.id.set_panid_button)!!.performClick()
        // Of the five characters typed, the frame carries 12 and AB as two bytes between FD 03 03
        // and FF.
        val frame = listOf(0xFD, 0x03, 0x03, 0x12, 0xAB, 0xFF).map { it.toByte() }
        // windowed(6) finds the frame at any offset, since other bytes may be written to the
        // module around it.
        assertTrue(await { module.written().toList().windowed(6).any { it == frame } })
    }
}
