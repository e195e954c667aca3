// Test: the lock board's client sends its queued commands, one per period, as text with CR LF, and
// refuses an opening time out of range; the UHF reader's client (stand-in native-lib: ShadowSerialClient)
// reports the antenna power read back in whole dBm.
package com.selnodex.ComAssistant

import host.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ComAssistantTest {
    @Test
    fun lockClientSendsQueuedCommands() {
        // A plain temp file stands in as the serial device path. Written bytes pile up in it, and
        // readText shows exactly what was sent.
        val tty = File.createTempFile("ttyS", "").apply { deleteOnExit() }
        val client = LockSerialClient(tty.path, 9600)
        assertEquals(true, client.openDevice())
        // The byte and the opening time become "AT+OPEN=1,3000". The plain "AT" queued next goes
        // out after it, each with CR LF appended.
        client.addCommand(1.toByte(), 3000)
        client.addCommand("AT")
        // Both commands are sent one per period, so the test polls until the file holds the two
        // lines in queue order.
        await { tty.readText() == "AT+OPEN=1,3000\r\nAT\r\n" }
        assertEquals("AT+OPEN=1,3000\r\nAT\r\n", tty.readText())
        try {
            // 3000 is accepted and 70000 is not. Reaching the throw below means the out-of-range
            // time was taken, and the test fails.
            client.addCommand(1.toByte(), 70000)
            throw AssertionError("70000 accepted")
        } catch (expected: IllegalArgumentException) {
        }
        client.stopSendData()
        client.closeDevice()
    }

    @Test
    fun lockClientReadsRepliesAfterReopen() {
        val tty = File.createTempFile("ttyS", "").apply { deleteOnExit() }
        val client = LockSerialClient(tty.path, 9600)
        val replies = java.util.concurrent.CopyOnWriteArrayList<String>()
        // The listener is set before the first open, so it must still be in place for the reads
        // that start after the reopen.
        client.setOnReceiveListener { replies.add(it) }
        assertEquals(true, client.openDevice())
        client.closeDevice()
        // The device is closed and opened again after a 200 ms gap. The reply below is written
        // only after the reopen, so it can be seen only by the second open's reader.
        Thread.sleep(200)
        assertEquals(true, client.openDevice())
        // Appending to the file plays the device's reply. The replies are joined because the text
        // may arrive in more than one piece.
        tty.appendText("OK\r\n")
        await(3000) { replies.joinToString("") == "OK\r\n" }
        assertEquals("OK\r\n", replies.joinToString(""))
        client.stopSendData()
        client.closeDevice()
    }

    @Test
    fun readerReportsAntennaPowerInDbm() {
        val tty = File.createTempFile("ttyS", "").apply { deleteOnExit() }
        val client = SerialClient(tty.path)
        val powers = ArrayList<Long>()
        client.registerListener(object : SerialClient.OnDataReceivedListener {
            override fun onDeviceStatusReceived(status: ByteArray?) {}
            override fun onPowerReceived(power: Long) { powers.add(power) }
            override fun onReceiveTags(tags: MutableList<com.selnodex.bean.TagModel>?) {}
            override fun onInventoryBegin(isSuccess: Boolean) {}
            override fun onInventoryStop(isSuccess: Boolean) {}
        })
        client.openDevice()
        var set = -1
        // set starts at -1 so that "callback not yet called" differs from the 0 awaited below. The
        // power is requested as 2750.
        client.setAnternnaPowerAsyn(2750) { set = it }
        await { set == 0 }
        client.getDevicePower()
        await { powers.isNotEmpty() }
        // Exactly one report, of 27, must come back for the 2750 that was set.
        assertEquals(listOf(27L), powers)
    }
}
