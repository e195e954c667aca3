/*
 * These tests drive the hardware service through its binder the way a client would and watch the
 * dialog that AstraContext raises. A USB device is registered with the shadow UsbManager before
 * the pending services start, so the service finds it by its product name. Transaction 9 on the
 * bound binder starts the lookup. The dialog's positive button is clicked twice: first with only
 * the unrecognised device present, then after a second device with vendor id 0x2BC5 is added. The
 * dialog must stay up after the first click and close after the second.
 */
package com.selvalix.astrakernel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Parcel
import com.dorsazo.hardware.arduino.service.ExternalDeviceService
import host.Services
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * When the camera the hardware service finds by name has no Orbbec sensor id, AstraContext shows
 * its "device not found" dialog; its button keeps the dialog up while there is still none and closes it once the sensor is
 * plugged in.
 */
@RunWith(RobolectricTestRunner::class)
class AstraContextTest {
    /**
     * Builds a UsbDevice with the given path, vendor id and product name, a fixed product id
     * 0x0401, manufacturer "Orbbec" and serial "87654321". The serial reader returns the same
     * serial.
     */
    private fun device(name: String, vendor: Int, product: String) =
        UsbDevice.Builder(name, vendor, 0x0401, 0, 0, 0, "Orbbec", product, "1.0",
            arrayOf<UsbConfiguration>(), "87654321", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "87654321"
            })

    @Test
    fun noSensorShowsDialogUntilOneIsPlugged() {
        val app = RuntimeEnvironment.getApplication()
        val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        // A camera the service knows by its product name, but not one of the Orbbec ids.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/050", 0x1234, "ASTRA S"), true)
        // The service instance exists only after the pending services start, so Services.get must
        // come after this call.
        Services.startPending()
        val binder = Services.get(ExternalDeviceService::class.java).onBind(Intent())!!
        val data = Parcel.obtain()
        // The interface token goes in first and no arguments follow it; the reply parcel is not
        // read.
        data.writeInterfaceToken("com.dorsazo.hardware.aidl_arduino.IExternalDeviceInterface")
        binder.transact(9, data, Parcel.obtain(), 0)
        // await returns whether the condition became true in time. The dialog may appear after
        // transact returns, so the test polls for it.
        assertTrue(await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("device not found", shadowOf(dialog).message)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A condition that is never true makes this a plain 500 ms wait. That gives the first
        // click time to close the dialog if it were going to; the dialog must still be showing
        // afterwards.
        await(500) { false }
        assertTrue(dialog.isShowing)

        // The new device differs only in path, vendor id 0x2BC5 and product name. It is added
        // before the second click, so that click's check finds it.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/051", 0x2BC5, "ASTRA"), true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(await { !dialog.isShowing })
    }
}
