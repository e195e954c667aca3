package app.serial

import android.os.IBinder
import android.os.RemoteException
import app.ipc.ISerialPort
import app.serial2.SerialManager
import host.await
import host.broadcasts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import shell.client.SerialModule
import java.util.concurrent.LinkedBlockingQueue

/**
 * The call-number pad on the shell's serial channel (model dorsazo-ms358-01): a frame read byte by
 * byte becomes the call broadcast, also when a read fails before it and a read returns no data
 * inside it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CallNumberReceiverTest {
    @Test
    fun frameBetweenFailedAndEmptyReadsGivesCall() {
        // AA 55, length, F9, then the number "42" ending in BA at byte 10; -1 a failed read, -2 a read with no data
        val frame = IntArray(25).also { it[0] = 0xAA; it[1] = 0x55; it[2] = 0x17; it[3] = 0xF9; it[10] = '4'.code; it[11] = '2'.code; it[12] = 0xBA }
        val reads = LinkedBlockingQueue(listOf(-1) + frame.take(11) + listOf(-2) + frame.drop(11))
        val channel = object : ISerialPort {
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                val next = reads.take()
                if (next == -1) throw RemoteException("read failed")
                if (next == -2) return 0
                buffer[offset] = next.toByte()
                return 1
            }
            override fun asBinder(): IBinder? = null
        }
        val port = SerialModule.SerialPort2::class.java.getDeclaredConstructor(String::class.java, ISerialPort::class.java)
                .apply { isAccessible = true }.newInstance("/dev/ttyS2", channel)
        SerialManager::class.java.getDeclaredField("serialChannel").apply { isAccessible = true }.set(SerialManager.getInstance(), port)

        Thread { CallNumberReceiver().execute() }.apply { isDaemon = true }.start()
        assertTrue(await {
            broadcasts().any { it.action == "com.dorsazo.askeyboard.call" && it.getStringExtra("content")!!.contains("\"no1_ready\":\"42\"") }
        })
    }
}
