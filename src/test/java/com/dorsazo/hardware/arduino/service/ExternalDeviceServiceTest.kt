/*
 * Binds the hardware service that the pending-service start brings up and drives it as another app
 * would, through raw Binder transactions. Each transaction writes the interface token and its
 * arguments and reads any exception before its result. The test checks codes 8, 7, 6, 4, 1 and 13
 * by what they return or change in AppState and the system screen-brightness setting. It also
 * pushes callback calls through an AIDL proxy to check that each argument survives marshalling.
 */
package com.dorsazo.hardware.arduino.service

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.provider.Settings
import com.dorsazo.hardware.aidl_arduino.ExternalDeviceCallback
import host.Services
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import state.AppState

/** Another app binds the hardware service MApplication started and calls its codes. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExternalDeviceServiceTest {
    private val descriptor = "com.dorsazo.hardware.aidl_arduino.IExternalDeviceInterface"

    /**
     * Rewinds the reply to its start after the transaction, because the reader sits at its end.
     * readException then takes the status header and throws any exception the service sent back,
     * so a failing code fails the test here instead of returning garbage.
     */
    private fun call(binder: IBinder, code: Int, write: (Parcel) -> Unit = {}): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        write(data)
        binder.transact(code, data, reply, 0)
        reply.setDataPosition(0)
        reply.readException()
        return reply
    }

    @Test
    fun answersCodesOfAnotherApp() {
        // Set before the services start, so the service started next runs with this model.
        ShadowBuild.setModel("rk3399-mid")
        Services.startPending()
        val binder = Services.get(ExternalDeviceService::class.java).onBind(Intent())!!

        // With deviceCount at -1, code 8 answers 0.
        AppState.deviceCount = -1
        assertEquals(0, call(binder, 8).readInt())

        // Code 7 splits "0.5-2.0" on the dash into min 0.5 and max 2.0, and sets mode 2.
        call(binder, 7) { it.writeString("0.5-2.0") }
        assertEquals(2, AppState.superSonicMode)
        assertEquals(0.5f, AppState.superSonicMinDistance, 0f)
        assertEquals(2.0f, AppState.superSonicMaxDistance, 0f)
        // A three-part string leaves the distances as they were: min stays 0.5.
        call(binder, 7) { it.writeString("1-2-3") }
        assertEquals(0.5f, AppState.superSonicMinDistance, 0f)

        // Code 6 with 5 gives mode 1 and skip 4.
        call(binder, 6) { it.writeInt(5) }
        assertEquals(1, AppState.superSonicMode)
        assertEquals(4, AppState.superSonicSkip)

        // Code 4 returns the state as text; state 0 reads "Stopped\r\n".
        AppState.serviceState = 0
        assertEquals("Stopped\r\n", call(binder, 4).readString())

        // Empty handlers: only registration is checked. asBinder returns the stub itself, so
        // writeStrongBinder sends this local binder.
        val callback = object : ExternalDeviceCallback.ExternalDeviceCallbackStub() {
            override fun onButtonState(state: Int) {}
            override fun onDistance(distance: Float) {}
            override fun onSkeletonChanged(state: Int) {}
            override fun onSensorState(state: Int) {}
            override fun onPositionChanged(x: Float, y: Float, angle: Float) {}
            override fun asBinder(): IBinder = this
        }
        call(binder, 1) { it.writeStrongBinder(callback) }
        assertEquals(1, ExternalDeviceService.mCallbacks.registeredCallbackCount)

        // The service's calls reach a callback living in the other app: through the proxy, as
        // transactions on the app's stub.
        val events = mutableListOf<Any>()
        // Because queryLocalInterface returns null, asInterface cannot hand back the stub directly
        // and wraps it in a proxy. Every call then goes through transact and onTransact, which
        // exercises the marshalling.
        val remote = object : ExternalDeviceCallback.ExternalDeviceCallbackStub() {
            override fun onButtonState(state: Int) { events.add("button $state") }
            override fun onDistance(distance: Float) { events.add("distance $distance") }
            override fun onSkeletonChanged(state: Int) { events.add("skeleton $state") }
            override fun onSensorState(state: Int) { events.add("sensor $state") }
            override fun onPositionChanged(x: Float, y: Float, angle: Float) { events.add("position $x $y $angle") }
            override fun asBinder(): IBinder = this
            override fun queryLocalInterface(descriptor: String): android.os.IInterface? = null
        }
        val proxy = ExternalDeviceCallback.ExternalDeviceCallbackStub.asInterface(remote)
        proxy.onButtonState(1)
        proxy.onDistance(2.5f)
        proxy.onSkeletonChanged(2)
        proxy.onSensorState(0)
        proxy.onPositionChanged(160f, 120f, 2000f)
        assertEquals(listOf("button 1", "distance 2.5", "skeleton 2", "sensor 0", "position 160.0 120.0 2000.0"), events)

        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Code 13 with 5 leaves the setting unset (the default -1 comes back), while 200 is
        // written as is.
        call(binder, 13) { it.writeInt(5) }
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1))
        call(binder, 13) { it.writeInt(200) }
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1))
    }
}
