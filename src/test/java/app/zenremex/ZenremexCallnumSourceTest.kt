// Test: the 2dfire call-number module as MApplication registers it: with 2dfire_call's entityid it
// listens to IM; a pt_queue_calling control message from 2dfire becomes four table calls.
package app.zenremex

import host.await
import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZenremexCallnumSourceTest {
    @Test
    fun queueCallingMessageBecomesFourTableCalls() {
        val calls = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "2dfire") calls.add(callInfo)
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop")
            screenApi = "call01-json"
            config = ConfigInfo(1, mapOf("2dfire_call" to "{\"entityid\":\"e1\"}"))
        }
        val im = StandInImModule()
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, StandInNetCoreModule(),
            mapOf("screen" to screen, "im" to im))
        assertTrue(await(10000) { im.callback != null })

        val msg = "{\"cmd\":\"pt_queue_calling\",\"from_type\":\"2dfire\",\"call_list\":{" +
            "\"1\":{\"waitingNum\":0,\"CticketCode\":\"A04\"},\"2\":{\"waitingNum\":3,\"CticketCode\":\"B02\"}}}"
        im.receive("server", "[@ds_control@][[##json##:$msg]]")
        assertTrue(await(5000) { calls.isNotEmpty() })
        val tables = calls.last()
        assertEquals(4, tables.length())
        // Slot "2" is the middle table with its number and wait count; missing slots show "0".
        val middle = tables.getJSONObject(1).toString()
        assertTrue(middle, middle.contains("middle") && middle.contains("B02") && middle.contains("3"))
        assertTrue(tables.getJSONObject(3).toString().contains("oversize"))
    }
}
