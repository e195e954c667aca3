// Test: an app that registered its callback asks the hardware service for the depth camera; with the
// Orbbec sensor on USB, the system's permission answer reaches AstraContext's receiver, the OpenNI
// context opens (stand-in: frames from -Dstandin.depth) with the serial cut to 6 characters, and
// DepthSkeletonTask sends the tracked user's head, in depth-image coordinates, to the callback.
package app.hardware.arduino

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.os.Parcel
import com.dorsazo.hardware.aidl_arduino.ExternalDeviceCallback
import com.dorsazo.hardware.arduino.service.ExternalDeviceService
import com.selvalix.android.SensorType
import com.selvalix.astrakernel.AstraContext
import host.Services
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DepthSkeletonTaskTest {
    /**
     * Makes a raw binder transaction on the service's interface: the interface token goes first,
     * then the caller's arguments; the reply is never read.
     */
    private fun call(binder: IBinder, code: Int, write: (Parcel) -> Unit = {}) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.dorsazo.hardware.aidl_arduino.IExternalDeviceInterface")
        write(data)
        binder.transact(code, data, reply, 0)
    }

    @Test
    fun headPositionsReachTheCallbacks() {
        val frames = File.createTempFile("depth", "").apply {
            // The frame file read from standin.depth: a serial line, a blank line, then 100
            // identical frame lines.
            writeText("serial 12345678\n\n" + "1 0 0 2000\n".repeat(100)); deleteOnExit()
        }
        System.setProperty("standin.depth", frames.path)
        val app = RuntimeEnvironment.getApplication()
        // The sensor as the USB manager lists it, with an 8-character serial; the service must
        // take it as ASTRA_S_TYPE, as checked below.
        val sensor = UsbDevice.Builder("/dev/bus/usb/001/050", 0x2BC5, 0x0402, 0, 0, 0, "Orbbec", "ASTRA S", "1.0",
            arrayOf<UsbConfiguration>(), "12345678", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "12345678"
            })
        // Adds the sensor with permission already granted in the USB manager.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(sensor, true)
        Services.startPending()
        // Binds directly to the running ExternalDeviceService instance.
        val service = Services.get(ExternalDeviceService::class.java)
        val binder = service.onBind(Intent())!!
        val heads = CopyOnWriteArrayList<List<Float>>()
        val callback = object : ExternalDeviceCallback.ExternalDeviceCallbackStub() {
            override fun onButtonState(state: Int) {}
            override fun onDistance(distance: Float) {}
            override fun onSkeletonChanged(state: Int) {}
            override fun onSensorState(state: Int) {}
            // Only head positions are recorded; the other callbacks do nothing.
            override fun onPositionChanged(x: Float, y: Float, angle: Float) { heads.add(listOf(x, y, angle)) }
            override fun asBinder(): IBinder = this
            // The other app's side of the interface: the service reaches it in this process.
            override fun queryLocalInterface(descriptor: String): android.os.IInterface = this
        }
        // Transaction 1 registers the callback binder, and transaction 9 asks for the depth
        // camera.
        call(binder, 1) { it.writeStrongBinder(callback) }
        call(binder, 9)
        // The service creates its AstraContext in mContext after the request; the field is read by
        // reflection.
        assertTrue(await { ReflectionHelpers.getField<AstraContext?>(service, "mContext") != null })
        val astra = ReflectionHelpers.getField<AstraContext>(service, "mContext")
        assertEquals(SensorType.ASTRA_S_TYPE, astra.sensorType)
        // The system's answer to the permission request.
        app.sendBroadcast(Intent(app.packageName + ".USB_PERMISSION")
            .putExtra(UsbManager.EXTRA_DEVICE, sensor).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // No head arrives until the permission broadcast has reached AstraContext's receiver and
        // the context has opened.
        assertTrue(await { heads.isNotEmpty() })
        // The 8-character serial 12345678 is cut to its first 6 characters, 123456.
        assertEquals("123456", astra.serialNumber)
        // The first head is at 160, 120 in depth-image coordinates, with 2000 as the third value.
        assertEquals(listOf(160f, 120f, 2000f), heads[0])
    }
}
