package app.hardware.receiver

import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import host.Services
import host.await
import host.broadcasts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A presence sensor on the CH340 adapter "USB2.0-Serial" (type 0): its HCSR reading becomes the PERSONSTATE broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class SensorReadingTest {
    @Test
    fun presenceReadingGivesPersonState() {
        Services.startPending()
        val sensor = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB2.0-Serial")
        var fed = false
        assertTrue(await { fed || sensor.feed("HCSR|10|1|0123\r\n".toByteArray()).also { fed = it } })
        assertTrue(await {
            broadcasts().any { it.action == "android.intent.action.PERSONSTATE" && it.getStringExtra("personState") == "1" }
        })
    }
}
