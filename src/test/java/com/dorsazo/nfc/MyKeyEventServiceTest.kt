// Test: an HID reader added by the IM command add_input_device (InputEventManager) is recognised by
// the key-event service: its key stream up to the end key becomes the askeyboard broadcast and, for
// a "Call" device, the call broadcast with the last three characters.
package com.dorsazo.nfc

import host.broadcasts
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

@RunWith(RobolectricTestRunner::class)
class MyKeyEventServiceTest {
    @Test
    fun configuredReaderKeysBecomeBroadcasts() {
        // The service is created through Robolectric so that onKeyEvent can be called on it
        // directly.
        val service = Robolectric.buildService(MyKeyEventService::class.java).create().get()
        // Registers a reader by vendorId and productId. endCode 66 is KeyEvent.KEYCODE_ENTER,
        // deviceType is "Call" and no keycodes are ignored.
        InputEventManager.getInstance().intercept("admin", "{\"cmd\":\"add_input_device\",\"device\":{\"vendorId\":1256," +
            "\"productId\":28705,\"startCode\":0,\"endCode\":66,\"deviceType\":\"Call\",\"ignoreKeycodes\":[]}}")
        val reader = ShadowInputDevice.makeInputDeviceNamed("reader")
        (shadowOf(reader) as ShadowInputDevice).apply { setVendorId(1256); setProductId(28705) }
        // Registration may not take effect at once, so the test waits until the shadow device with
        // matching ids is found.
        assertTrue(await { InputEventManager.getInstance().findInputDevice(reader) != null })
        // The keys A, 0, 0, 1, 2, 3, 4, 5 end with Enter. That gives the content "A0012345", whose
        // last three characters, "345", become the call number.
        for (code in intArrayOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1,
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER)) {
            val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0)
            shadowOf(event).setDevice(reader)
            // Each key from the registered reader must be reported as handled, the end key
            // included.
            assertTrue(service.onKeyEvent(event))
        }
        val sent = broadcasts()
        // single also asserts that exactly one askeyboard broadcast was sent.
        assertEquals("A0012345", sent.single { it.action == "action.inputevent.askeyboard" }.getStringExtra("content"))
        val call = sent.single { it.action == "com.dorsazo.askeyboard.call" }
        val notes = org.json.JSONObject(call.getStringExtra("content")!!)
        assertEquals("wddzp_calling_change", notes.getString("cmd"))
        // The call broadcast carries a JSON command whose notes hold the last three characters
        // under no1_ready.
        assertEquals("345", notes.getJSONObject("notes").getString("no1_ready"))
    }
}
