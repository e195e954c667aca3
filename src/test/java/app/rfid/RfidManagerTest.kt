// Test: the RFID tasks on the RS2000 reader (stand-in: the port's device file, one EPC a line): each
// EPC read is broadcast, a 32-character "AA" EPC as is and a short one as RFID_EPC_ERROR; a power in
// range is stored, one out of range dropped; stop releases the reader.
package app.rfid

import host.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RfidManagerTest {
    @Test
    fun readsTagsAndBroadcastsEachEpc() {
        val epc = "AA" + "0123456789ABCDEF0123456789ABCD"
        val port = File.createTempFile("ttyS", "").apply { writeText("$epc\nBB12\n"); deleteOnExit() }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        RfidInitTask(port.path).execute()
        RfidPowerTask("25").execute()
        RfidPowerTask("31").execute()
        fun contents() = app.broadcastIntents.filter { it.action == "action.inputevent.askeyboard" }
            .map { it.getStringExtra("content") }
        await { contents().size == 2 }
        assertEquals(listOf(epc, "RFID_EPC_ERROR"), contents())
        assertEquals(listOf(epc, "BB12"), app.broadcastIntents.filter { it.action == "action.com.dorsazo.hardware.common" }
            .map { it.getStringExtra("DEVICE_VALUE") })
        assertEquals("25", PreferenceStore.getPreference("power", "0.0"))
        RfidStopTask().execute()
        assertEquals("RELEASE Success", RfidManager.getInstance().status)
    }
}
