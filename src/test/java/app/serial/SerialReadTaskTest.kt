/*
 * Drives the hardware service's serial path end to end over a real pty pair: socat links two
 * pseudo-terminals, the program opens one end as /dev/ttyS1 and the test plays the board on the
 * other. A daemon thread copies everything the program writes into a shared buffer, and the
 * assertions poll that buffer. The screen module (screen 42), the device mapping and the A2204H1
 * model are all set before Services.startPending starts the service. The test needs socat on the
 * PATH; without it the ProcessBuilder start throws.
 */
package app.serial

import host.broadcasts
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import app.status.SerialStatus
import com.dorsazo.data.ScreenInfo
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files

/**
 * The elevator board (A2204H1) on its serial port, a pty the run hands the program as /dev/ttyS1:
 * the hardware service sends the screen-id beacon until the board's login frame, then answers a
 * floor frame with a broadcast and its acknowledgement.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SerialReadTaskTest {
    /**
     * Converts int literals to bytes so values above 0x7F, such as 0xA5, compare equal to the
     * signed bytes read from the pty.
     */
    private fun bytes(vararg b: Int) = b.map { it.toByte() }

    @Test
    fun beaconLoginAndFloorFrames() {
        val dir = Files.createTempDirectory("tty").toFile()
        // raw,echo=0 keeps the terminal line discipline from changing or echoing bytes, so frames
        // arrive exactly as written; port is the program's end and board is the test's end.
        val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$dir/port", "pty,raw,echo=0,link=$dir/board").start()
        try {
            assertTrue(await(5000) { File(dir, "board").exists() })
            // Points the program's /dev/ttyS1 at the port end of the pair; set before the service
            // starts.
            System.setProperty("standin.serial", "/dev/ttyS1=$dir/port")
            val read = ByteArrayOutputStream()
            val board = FileOutputStream(File(dir, "board"))
            Thread {
                val input = FileInputStream(File(dir, "board"))
                val buf = ByteArray(64)
                try {
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Locks the buffer itself, the same lock written() takes, because this
                        // thread writes while the test thread reads.
                        synchronized(read) { read.write(buf, 0, n) }
                    }
                } catch (closed: IOException) {
                    // the pty pair ends with the test
                }
            }.apply { isDaemon = true }.start()
            fun written() = synchronized(read) { read.toByteArray().toList() }

            val app = RuntimeEnvironment.getApplication()
            StandInNetCoreModule.install(app, 20030000, StandInNetCoreModule(),
                    mapOf("screen" to StandInScreenModule().apply { screenInfo = ScreenInfo(id = 42, name = "lift"); screenApi = "lift-json" }))
            ShadowBuild.setModel("A2204H1")
            Services.startPending()

            // Beacon for screen 42: A5 01, two digits 4 2, frame number, 0, checksum, CR LF.
            assertTrue(await { written().size >= 10 })
            val beacon = written().subList(0, 10)
            assertTrue(beacon.subList(0, 5) == bytes(0xA5, 0x01, 0x02, 4, 2) && beacon[6] == 0.toByte() && beacon.subList(8, 10) == bytes(0x0D, 0x0A))
            // The checksum is the sum of bytes 1 to 6 truncated to a byte: for frame number 3 it
            // is 1+2+4+2+3+0 = 12.
            assertTrue(beacon[7] == (1 + 2 + 4 + 2 + beacon[5]).toByte())

            // Written from the board end; once the program parses it, SerialStatus.loginSuccess
            // turns true.
            board.write(byteArrayOf(0xA5.toByte(), 0x01, 0x01, 0, 0, 0x01, 0x03, 0x0D, 0x0A))
            assertTrue(await { SerialStatus.loginSuccess })

            // Floor frame: going up (bit 1), floor 5, sequence byte 11 = 7.
            board.write(byteArrayOf(0xA5.toByte(), 0x02, 0x08, 0x02, 0x05, 0, 0, 0, 0, 0, 0, 0x07, 0, 0x18, 0x0D, 0x0A))
            // The acknowledgement echoes the floor frame's 0x07 sequence byte; windowed(9) finds
            // it anywhere in the buffer, which also holds the beacons written earlier.
            val ack = bytes(0xA5, 0x02, 0x01, 0x00, 0x07, 0x01, 0x0B, 0x0D, 0x0A)
            assertTrue(await { written().windowed(9).any { it == ack } })
            assertTrue(SerialStatus.floorInfo.contains("\"floor\":5") && SerialStatus.floorInfo.contains("向上运行"))
            // The broadcast carries the same floorInfo string that SerialStatus holds.
            assertTrue(broadcasts().any {
                it.action == "com.dorsazo.floor.change.action" && it.getStringExtra("floor_info") == SerialStatus.floorInfo })
        } finally {
            // Killing socat closes both pty ends, which ends the reader thread through end of
            // stream or its IOException.
            socat.destroy()
        }
    }
}
