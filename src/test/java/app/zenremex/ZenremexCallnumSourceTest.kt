// Test: the 2dfire call-number module as MApplication registers it: with 2dfire_call's entityid it
// listens to IM; a pt_queue_calling control message from 2dfire becomes four table calls.
package app.zenremex

import host.await
import host.callsOf
import host.startScreen
import app.im.StandInImModule
import com.dorsazo.data.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZenremexCallnumSourceTest {
    @Test
    fun queueCallingMessageBecomesFourTableCalls() {
        val calls = callsOf("2dfire")
        val im = StandInImModule()
        startScreen(ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop"),
            mapOf("2dfire_call" to "{\"entityid\":\"e1\"}"), "call01-json", modules = mapOf("im" to im))
        // The IM callback is set only after the module reads entityid from the config, and a
        // message can be delivered only once it is there.
        assertTrue(await(10000) { im.callback != null })

        val msg = "{\"cmd\":\"pt_queue_calling\",\"from_type\":\"2dfire\",\"call_list\":{" +
            "\"1\":{\"waitingNum\":0,\"CticketCode\":\"A04\"},\"2\":{\"waitingNum\":3,\"CticketCode\":\"B02\"}}}"
        // Wraps the JSON in the control framing that IM text arrives in; the module reads cmd only
        // from inside it.
        im.receive("server", "[@ds_control@][[##json##:$msg]]")
        assertTrue(await(5000) { calls.isNotEmpty() })
        val tables = calls.last()
        // Four entries, although the message had only two slots.
        assertEquals(4, tables.length())
        // Slot "2" is the middle table with its number and wait count; missing slots show "0".
        val middle = tables.getJSONObject(1).toString()
        assertTrue(middle, middle.contains("middle") && middle.contains("B02") && middle.contains("3"))
        // The fourth entry is the oversize table.
        assertTrue(tables.getJSONObject(3).toString().contains("oversize"))
    }
}
