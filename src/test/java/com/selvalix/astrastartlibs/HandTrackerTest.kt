// Test: with the Orbbec sensor granted to AstraContext, HandTracker's "Wave" gesture (stand-in: a frame
// part of -Dstandin.depth) starts hand tracking where the wave ends, and the hand's create and update
// events reach the listeners added to the tracker.
package com.selvalix.astrastartlibs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.selvalix.astrakernel.AstraContext
import com.selvalix.astrakernel.PermissionCallbacks
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.openni.IObserver
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HandTrackerTest {
    @Test
    fun waveStartsHandTrackingAndReachesTheListeners() {
        // The serial line matches the sensor's serial. The next two lines are frames: a Wave
        // ending at (100, 200, 1500), then a hand at (120, 210, 1400). These become the create
        // event and the update event.
        val frames = File.createTempFile("depth", "").apply {
            writeText("serial 12345678\nWave 100 200 1500\nhand 120 210 1400\n"); deleteOnExit()
        }
        // The frame file is named by a system property and is set before AstraContext is built.
        System.setProperty("standin.depth", frames.path)
        val app = RuntimeEnvironment.getApplication()
        // The sensor's vendor id is 0x2BC5 and its serial "12345678" matches the frame file's
        // first line.
        val sensor = UsbDevice.Builder("/dev/bus/usb/001/050", 0x2BC5, 0x0402, 0, 0, 0, "Orbbec", "ASTRA S", "1.0",
            arrayOf<UsbConfiguration>(), "12345678", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "12345678"
            })
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(sensor, true)
        var granted = false
        val astra = AstraContext(app, object : PermissionCallbacks {
            override fun onDevicePermissionGranted() { granted = true }
            override fun onDevicePermissionDenied() {}
        })
        // This broadcast imitates the system's reply to a USB permission request: the action is
        // the package name plus ".USB_PERMISSION", with the device and granted = true as extras.
        // AstraContext should then call onDevicePermissionGranted.
        app.sendBroadcast(Intent(app.packageName + ".USB_PERMISSION")
            .putExtra(UsbManager.EXTRA_DEVICE, sensor).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(await { granted })

        val tracker = HandTracker(astra)
        val hands = CopyOnWriteArrayList<List<Float>>()
        // One listener is added for both create and update, so hands records positions in the
        // order the events fire.
        val listener = IObserver<org.openni.ActiveHandEventArgs> { _, args ->
            hands.add(listOf(args.position.x, args.position.y, args.position.z))
        }
        tracker.addHandCreateObserver(listener)
        tracker.addHandUpdatedObserver(listener)
        astra.m_opennicontext.startGeneratingAll()
        // Each wait consumes one frame: the first frame's wave creates the hand at the wave's end
        // point, and the second frame updates it.
        astra.m_opennicontext.waitAnyUpdateAll()
        astra.m_opennicontext.waitAnyUpdateAll()
        // The expected list is the wave point and then the hand point, compared as exact floats.
        assertEquals(listOf(listOf(100f, 200f, 1500f), listOf(120f, 210f, 1400f)), hands)
        tracker.close()
    }
}
