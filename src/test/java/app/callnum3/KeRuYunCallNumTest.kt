// Test: the KeRuYun module as MApplication registers it: with "keruyun_call" {"entityid"} in the
// screen config, an IM control message pt_queue_calling from keruyun becomes the call list (status
// 2 = ready); a message from another POS is dropped.
package app.callnum3

import app.im.StandInImModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeRuYunCallNumTest {
    /**
     * Wraps a JSON body in the IM control envelope that the module's message callback receives.
     */
    private fun control(json: String) = "[@ds_control@][[##json##:$json]]"

    @Test
    fun imQueueCallingBecomesTheCallList() {
        val calls = callsOf("keruyun")
        val im = StandInImModule()
        // The IM module is handed to the screen directly, so that the test can push incoming
        // messages through it.
        startScreen(ScreenInfo(id = 1, name = "call01", shopId = 7), mapOf("keruyun_call" to "{\"entityid\":\"E1@x\"}"),
            "call-json", modules = mapOf("im" to im))

        // The same command from another POS (from_type 2dfire) must produce no call.
        val other = control("{\"cmd\":\"pt_queue_calling\",\"from_type\":\"2dfire\",\"call_list\":{\"222\":[{\"sourcechild\":\"B\",\"cticketcode\":\"9\",\"status\":1}]}}")
        val keruyun = control("{\"cmd\":\"pt_queue_calling\",\"from_type\":\"keruyun\",\"call_list\":{\"222\":[{\"sourcechild\":\"A\",\"cticketcode\":\"12\",\"status\":2}]}}")
        // Waits until caller keruyun's waitready state exists and is not torn down, so the
        // messages sent next find the module set up.
        assertTrue(await { CallNumManager.getInstance().getStateOf(Caller("keruyun", "waitready", 1))?.isTeardown == false })
        // The module must have registered its callback with the IM module before anything is
        // received.
        assertTrue(await { im.callback != null })
        // Both messages are accepted on the IM side; the filtering by from_type shows only in the
        // call count below.
        assertTrue(im.receive("pos", other))
        assertTrue(im.receive("pos", keruyun))
        assertTrue(await { calls.isNotEmpty() })
        // Exactly one delivery: the 2dfire message produced none.
        assertEquals(1, calls.size)
        val call = calls.last().getJSONObject(0)
        // sourcechild maps to sourceChild, cticketcode becomes the first value, and status 2
        // becomes state ready.
        assertEquals("A", call.getString("sourceChild"))
        assertEquals("12", call.getJSONArray("values").getString(0))
        assertEquals("ready", call.getString("state"))
    }
}
