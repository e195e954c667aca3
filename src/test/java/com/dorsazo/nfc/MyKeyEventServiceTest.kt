// Test: an HID reader added by the IM command add_input_device (InputEventManager) is recognised by
// the key-event service: its key stream up to the end key becomes the askeyboard broadcast and, for
// a "Call" device, the call broadcast with the last three characters.
package com.dorsazo.nfc

import android.hardware.input.InputManagerGlobal
import android.util.SparseArray
import android.view.InputDevice
import android.view.KeyEvent
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MyKeyEventServiceTest {
    @Test
    fun configuredReaderKeysBecomeBroadcasts() {
        val service = Robolectric.buildService(MyKeyEventService::class.java).create().get()
        InputEventManager.getInstance().intercept("admin", "{\"cmd\":\"add_input_device\",\"device\":{\"vendorId\":1256," +
            "\"productId\":28705,\"startCode\":0,\"endCode\":66,\"deviceType\":\"Call\",\"ignoreKeycodes\":[]}}")
        val reader = ShadowInputDevice.makeInputDeviceNamed("reader")
        (shadowOf(reader) as ShadowInputDevice).apply { setVendorId(1256); setProductId(28705) }
        ReflectionHelpers.setField(reader, "mId", 7)
        val global = InputManagerGlobal.getInstance()
        global.getInputDevice(7)
        ReflectionHelpers.getField<SparseArray<InputDevice>>(global, "mInputDevices").put(7, reader)
        assertTrue(await { InputEventManager.getInstance().findInputDevice(reader) != null })
        for (code in intArrayOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1,
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER)) {
            assertTrue(service.onKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0)))
        }
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        assertEquals("A0012345", sent.single { it.action == "action.inputevent.askeyboard" }.getStringExtra("content"))
        val call = sent.single { it.action == "com.dorsazo.askeyboard.call" }
        val notes = org.json.JSONObject(call.getStringExtra("content")!!)
        assertEquals("wddzp_calling_change", notes.getString("cmd"))
        assertEquals("345", notes.getJSONObject("notes").getString("no1_ready"))
    }
}
