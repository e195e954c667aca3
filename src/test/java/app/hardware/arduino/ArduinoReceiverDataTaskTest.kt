package app.hardware.arduino

import host.broadcasts
import android.content.Intent
import android.os.Parcel
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial
import com.dorsazo.hardware.arduino.service.ExternalDeviceService
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import state.AppState

/** An LED Arduino on the CH340 adapter announces itself; the service's LED code then reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [StandInUsbSerial.ManagerShadow::class, StandInUsbSerial.ConnectionShadow::class])
class ArduinoReceiverDataTaskTest {
    @Test
    fun ledBoardFrameThenLedCode() {
        Services.startPending()
        val app = RuntimeEnvironment.getApplication()
        val board = StandInUsbSerial.attach(app, "USB2.0-Serial")
        assertTrue(await { board.baudRate() == 9600 })
        assertTrue(broadcasts().any { it.action == "android.intent.action.ARDUINODEVICEATTACHED" })

        var fed = false
        assertTrue(await { fed || board.feed("LED|1.01".toByteArray()).also { fed = it } })
        assertTrue(await { ExternalDeviceService.mPort != null && AppState.deviceName == "LED" && AppState.deviceVersion == "1.01" })

        ArduinoController.getInstance().sendCommand("ops", "arduino:running:1")
        assertTrue(await { AppState.runEnabled })
        val binder = Services.get(ExternalDeviceService::class.java).onBind(Intent())!!
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.dorsazo.hardware.aidl_arduino.IExternalDeviceInterface")
        data.writeInt(2)
        binder.transact(3, data, Parcel.obtain(), 0)
        assertTrue(await { String(board.written()) == "2" })
    }
}
