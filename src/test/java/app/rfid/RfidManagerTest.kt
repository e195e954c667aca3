// Test: the RFID actions as KeyCallBradcastReceiver takes them (RFIDSTART with the reader's port,
// RFIDPOWER, RFIDSTOP) reach RfidManager through ArduinoController; the RS2000 reader (stand-in: the
// port's device file, one EPC a line) has each EPC broadcast, a 32-character "AA" EPC as is and a
// short one as RFID_EPC_ERROR; a power in range is stored, one out of range dropped; stop releases it.
package app.rfid

import host.broadcasts
import android.content.Intent
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RfidManagerTest {
    @Test
    fun readsTagsAndBroadcastsEachEpc() {
        val epc = "AA" + "0123456789ABCDEF0123456789ABCD"
        val dev = File(Files.createTempDirectory("rfid").toFile(), "dev").apply { mkdir() }
        val port = File(dev, "ttyS3").apply { writeText("$epc\nBB12\n"); deleteOnExit() }
        val app = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(app)
        fun contents() = broadcasts().filter { it.action == "action.inputevent.askeyboard" }
            .map { it.getStringExtra("content") }
        // The reader thread sends each tag's device broadcast after its keyboard one.
        fun values() = broadcasts().filter { it.action == "action.com.dorsazo.hardware.common" }
            .map { it.getStringExtra("DEVICE_VALUE") }
        app.sendBroadcast(Intent("android.intent.action.RFIDSTART").putExtra("device_path", port.path))
        assertTrue(await { contents().size == 2 && values().size == 2 })
        assertEquals(listOf(epc, "RFID_EPC_ERROR"), contents())
        assertEquals(listOf(epc, "BB12"), values())
        app.sendBroadcast(Intent("android.intent.action.RFIDPOWER").putExtra("device_power", "25"))
        assertTrue(await { PreferenceStore.getPreference("power", "0.0") == "25" })
        app.sendBroadcast(Intent("android.intent.action.RFIDPOWER").putExtra("device_power", "31"))
        app.sendBroadcast(Intent("android.intent.action.RFIDSTOP"))
        assertTrue(await { RfidManager.getInstance().status == "RELEASE Success" })
        assertEquals("25", PreferenceStore.getPreference("power", "0.0"))
    }
}
