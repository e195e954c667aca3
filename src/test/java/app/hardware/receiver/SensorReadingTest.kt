package app.hardware.receiver

import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import com.dorsazo.hardware.aidl_arduino.ExternalDeviceCallback
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import com.dorsazo.hardware.arduino.service.ExternalDeviceService
import host.Services
import host.feedUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** A distance sensor on the CH340 adapter "USB2.0-Serial" (type 0): its name|version|raw reading reaches the bound app's callback as raw × 0.01. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class SensorReadingTest {
    @Test
    fun distanceReadingReachesBoundApp() {
        Services.startPending()
        val distances = CopyOnWriteArrayList<Float>()
        // Only onDistance records anything. asBinder and queryLocalInterface return the object
        // itself, so a local-interface lookup on this binder yields the same in-process object.
        val callback = object : ExternalDeviceCallback.ExternalDeviceCallbackStub() {
            override fun onButtonState(state: Int) {}
            override fun onDistance(distance: Float) { distances.add(distance) }
            override fun onSkeletonChanged(state: Int) {}
            override fun onSensorState(state: Int) {}
            override fun onPositionChanged(x: Float, y: Float, angle: Float) {}
            override fun asBinder(): IBinder = this
            override fun queryLocalInterface(descriptor: String): android.os.IInterface = this
        }
        val data = Parcel.obtain()
        // The parcel holds the interface token first and the callback binder second, the order an
        // AIDL stub reads them in. The reply parcel is left unread.
        data.writeInterfaceToken("com.dorsazo.hardware.aidl_arduino.IExternalDeviceInterface")
        data.writeStrongBinder(callback)
        Services.get(ExternalDeviceService::class.java).onBind(Intent())!!.transact(1, data, Parcel.obtain(), 0)
        val sensor = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), "USB2.0-Serial")
        assertTrue(feedUntil(sensor, "TOF|1.0|250".toByteArray()) {
            distances.contains(2.5f)
        })
    }
}
