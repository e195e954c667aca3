/*
 * Sends broadcasts on the application context and checks how the receivers react. The CH340 baud
 * rate lands in preferences, RECEIPT_NET sets the receipt position, and a connection-state request
 * gets a reply broadcast carrying a "state" extra. A screen-info request is answered to the
 * client's package with its request id, and the Zigbee status extra reaches DoorsetManager's
 * status field. `sent` looks through the broadcasts that host.broadcasts() recorded, and `await`
 * polls until the asynchronous results show up.
 */
package com.dorsazo.hardware.keycall

import host.broadcasts
import android.content.Intent
import app.doorset.DoorsetManager
import app.rfid.PreferenceStore
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import state.AppState

/** The receivers the manifest declares answer their actions. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HardwareReceiversTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * lastOrNull returns the most recent broadcast with that action, so if a reply is sent more
     * than once, the latest one is the one checked.
     */
    private fun sent(action: String) = broadcasts().lastOrNull { it.action == action }

    @Test
    fun keyCallActions() {
        // The baud rate goes out as the string "19200" but is read back as the Int 19200, so the
        // receiver has to store it converted.
        app.sendBroadcast(Intent("android.intent.action.setch340baud").putExtra("ch340_baud_rate", "19200"))
        app.sendBroadcast(Intent("android.intent.action.RECEIPT_NET"))
        app.sendBroadcast(Intent("android.intent.action.KEYCALLSENDCONNECTIONSTATE"))
        // Only the connection-state reply is awaited; the two assertions that follow expect the
        // earlier broadcasts to have been handled by the time it arrives.
        assertTrue(await { sent("android.intent.action.KEYCALLGETCONNECTIONSTATE") != null })
        assertEquals(19200, PreferenceStore.getPreference("ch340_baud_rate", 0))
        // RECEIPT_NET is expected to set AppState.receiptPosition to 2.
        assertEquals(2, AppState.receiptPosition)
        assertTrue(sent("android.intent.action.KEYCALLGETCONNECTIONSTATE")!!.getStringExtra("state") != null)
    }

    @Test
    fun screenInfoRequestAndZigbeeStatus() {
        app.sendBroadcast(Intent("com.dorsazo.hardware.action.REQUEST_SCREEN_INFO")
                .putExtra("extra_request_id", "r1").putExtra("extra_client_package", "p"))
        assertTrue(await { sent("com.dorsazo.hardware.action.RESPONSE_SCREEN_INFO") != null })
        val reply = sent("com.dorsazo.hardware.action.RESPONSE_SCREEN_INFO")!!
        assertEquals("r1", reply.getStringExtra("extra_request_id"))
        // The reply is expected to be addressed to the package named in extra_client_package.
        assertEquals("p", reply.`package`)

        app.sendBroadcast(Intent("com.dorsazo.callnumzigbee.action.STATUS").putExtra("EXTRA_STATUS", 2))
        // status is read by reflection, so renaming that field in DoorsetManager breaks this
        // check.
        assertTrue(await { ReflectionHelpers.getField<Int>(DoorsetManager.getInstance(), "status") == 2 })
        app.sendBroadcast(Intent("com.dorsazo.callnumzigbee.action.STATUS"))
        // When EXTRA_STATUS is missing, status is expected to fall back to 1.
        assertTrue(await { ReflectionHelpers.getField<Int>(DoorsetManager.getInstance(), "status") == 1 })
    }
}
