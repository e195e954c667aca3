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
        // fed again each second: a reader the attach broadcast restarts may drop what it had read
        var last = 0L
        assertTrue(await {
            if (System.currentTimeMillis() - last > 1000 && sensor.feed("HCSR|10|1|0123\r\n".toByteArray())) last = System.currentTimeMillis()
            broadcasts().any { it.action == "android.intent.action.PERSONSTATE" && it.getStringExtra("personState") == "1" }
        })
    }
}
