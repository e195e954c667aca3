// Test: the pelvatix call-number module as MApplication registers it: with pelvatix_call's hll_ip on
// a "call" screen it starts CBDShowManager, which finds the HLL POS stand-in by its UDP broadcast,
// and the called and waiting numbers reach CallNumManager's listeners.
package app.pelvatix

import com.dorsazo.callnum.pelvatix.StandInHllPos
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
class PelvatixCallNumServiceTest {
    @Test
    fun callScreenPublishesPosCalls() {
        val pos = StandInHllPos(mapOf("/saas/kds/getKDSUserInfo/v2" to "{\"code\":\"000\",\"data\":{" +
            "\"called\":[{\"visitorCode\":\"A1\",\"calledTimestamp\":5}],\"unCook\":[{\"visitorCode\":\"A2\"}]}}"))
        // The calls for the pelvatix source are gathered from before the screen starts, so no
        // publication is missed.
        val calls = callsOf("pelvatix")
        startScreen(ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop"),
            mapOf("pelvatix_call" to "{\"hll_ip\":\"pos.hll.example\"}"), "call01-json")
        try {
            assertTrue(await(30000) { if (pos.asked.isEmpty()) pos.announceHost(); calls.isNotEmpty() })
            // Only the newest publication is checked: A1 in the first row, and a second row in
            // state wait.
            val rows = calls.last()
            assertEquals("A1", rows.getJSONObject(0).getJSONArray("values").getString(0))
            assertEquals("wait", rows.getJSONObject(1).getString("state"))
        } finally {
            pos.stop()
        }
    }
}
