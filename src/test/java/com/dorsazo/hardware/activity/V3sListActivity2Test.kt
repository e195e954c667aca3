package com.dorsazo.hardware.activity

import android.widget.TextView
import app.hardware2.UsbManager2
import com.dorsazo.hardware.R
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import host.feedUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The ZigBee module's device records (frame type 3) become the topology screen's counts. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class V3sListActivity2Test {
    /** FF 66, sequence, mac, type 3, length 26, then device type, name, mac, parent mac, rssi, FE. */
    private fun record(type: Int, name: String, mac: Int, parent: Int, rssi: Int): ByteArray =
            byteArrayOf(0xFF.toByte(), 0x66, 1) + ByteArray(8) + byteArrayOf(3, 26, type.toByte()) +
                    name.toByteArray().copyOf(8) + ByteArray(8) { mac.toByte() } + ByteArray(8) { parent.toByte() } +
                    byteArrayOf(rssi.toByte(), 0xFE.toByte())

    @Test
    fun deviceRecordsGiveTopologyCounts() {
        Services.startPending()
        val module = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "FT232R USB UART")
        assertTrue(await { UsbManager2.getInstance().serialHelper != null })
        val activity = Robolectric.buildActivity(V3sListActivity2::class.java).setup().get()
        val stats = activity.findViewById<TextView>(R.id.stats_text)!!
        // Each record is 3 + 8 + 2 + 26 + 1 = 40 bytes, the 26 being type 1, name 8, mac 8, parent
        // mac 8 and rssi 1; rssi -40 goes in as the byte 0xD8.
        val frames = record(2, "router", 0x11, 0x10, -40) + record(3, "v3s", 0x22, 0x11, -50)
        assertTrue(feedUntil(module, frames) {
            // Waiting on the total line, the last one, lets the exact text be checked below.
            stats.text.contains("总计：3个")
        })
        // The total of 3 is more than the two records fed; the terminal and router lines hold 1
        // each.
        assertEquals("终端：1个\n路由：1个\n总计：3个", stats.text.toString())
    }
}
