package app.serial

import android.provider.Settings
import app.status.SerialStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * The text command on the serial port of a board other than the elevator ones: a backlight command
 * is run, and the reader returns when the stream ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SerialTextCommandTest {
    @Test
    fun closeScreenCommandTurnsTheBacklightOff() {
        ShadowBuild.setModel("rk3399-mid")
        val readText = SerialReadTask::class.java.getDeclaredMethod("readTextStream", InputStream::class.java)
        readText.isAccessible = true
        readText.invoke(SerialReadTask(), ByteArrayInputStream("dorsazo-ms928-01_CloseScreen".toByteArray()))
        assertEquals(0, Settings.System.getInt(RuntimeEnvironment.getApplication().contentResolver, "smdt_lcd_backlight", -1))

        // On the TV board the backlight goes through the "tv" service; where that is not (yet)
        // registered, the commands do nothing and the reader goes on to the end of the stream.
        ShadowBuild.setModel("dorsazo-ms928-01")
        readText.invoke(SerialReadTask(), ByteArrayInputStream("dorsazo-ms928-01_CloseScreen".toByteArray()))
        readText.invoke(SerialReadTask(), ByteArrayInputStream("dorsazo-ms928-01_OpenScreen".toByteArray()))
        assertEquals("", SerialStatus.pendingText)
    }
}
