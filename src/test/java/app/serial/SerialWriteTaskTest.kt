package app.serial

import android.serialport.SerialPort
import app.serial2.SerialManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Writes to the serial port SerialManager holds (/dev/ttyS1): a write that fails leaves the port's
 * stream open, so the next write task gets its bytes through.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SerialWriteTaskTest {
    @Test
    fun failedWriteLeavesThePortUsable() {
        val file = File.createTempFile("ttyS1", null)
        System.setProperty("standin.serial", "/dev/ttyS1=$file")
        val written = ByteArrayOutputStream()
        // The port's stream, as a FileOutputStream acts: the first write fails, and a closed stream fails every write.
        val stream = object : OutputStream() {
            var writes = 0
            var closed = false
            override fun write(b: Int) = write(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) {
                if (writes++ == 0 || closed) throw IOException("write failed")
                written.write(b, off, len)
            }
            override fun close() { closed = true }
        }
        val port = object : SerialPort(file, 115200, 0) {
            override fun getOutputStream(): OutputStream = stream
        }
        SerialManager::class.java.getDeclaredField("serialPort").apply { isAccessible = true }.set(SerialManager.getInstance(), port)

        SerialWriteTask(byteArrayOf(1, 2)).execute()
        SerialWriteTask(byteArrayOf(3, 4)).execute()
        assertEquals(listOf<Byte>(3, 4), written.toByteArray().toList())
    }
}
