// Test: NfcManager relays the NFC reader's events (stand-in driver reading the reader's stream from
// -Dstandin.nfc, here a named pipe) as com.dorsazo.hardware.dknfc broadcasts: NFC-A as type 9249,
// NFC-B as 15693, an error by its code.
package app.device3

import host.broadcasts
import host.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NfcManagerTest {
    @Test
    fun broadcastsEventsByType() {
        // nanoTime keeps the pipe name unique for each run.
        val pipe = File(System.getProperty("java.io.tmpdir"), "nfc-" + System.nanoTime())
        // mkfifo makes a named pipe; opening it blocks until both the reader and the writer below
        // have it open.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        pipe.deleteOnExit()
        System.setProperty("standin.nfc", pipe.path)
        // The manager reads the pipe named by standin.nfc.
        NfcManager.getInstance().start7()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val seen = ArrayList<Pair<Int, String?>>()
        // The manager reuses one Intent: each broadcast is read before the reader sends the next event.
        pipe.writer().use { out ->
            for (line in listOf("A 04A1B2", "B 5F00", "E 3 no card")) {
                out.write(line + "\n")
                out.flush()
                // Counts the broadcasts so far, then waits for one more before reading it.
                val n = seen.size
                await { broadcasts().size > n }
                val intent = broadcasts().last()
                seen.add(intent.getIntExtra("type", 0) to intent.getStringExtra("msg"))
            }
        }
        // The error is broadcast with type set to its code, 3, and its text as msg.
        assertEquals(listOf(9249 to "04A1B2", 15693 to "5F00", 3 to "no card"), seen)
    }
}
