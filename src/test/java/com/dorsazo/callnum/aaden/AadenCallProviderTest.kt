// Test: the Aaden menu as MApplication registers it (config section "Aaden", a "menu" screen): the
// provider starts AadenService, and the Aaden POS app's broadcast com.pos.aaden.ACTION with a
// "menu" extra reaches the provider through the service and goes out as {"menu":[MenuItem]}.
package com.dorsazo.callnum.aaden

import android.content.Intent
import app.screen.ScreenClient2
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.startScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AadenCallProviderTest {
    @Test
    fun broadcastMenuReachesTheProvider() {
        val app = RuntimeEnvironment.getApplication()
        // Collects the calls sent under the POS's caller name.
        val calls = callsOf("AadenPos")
        // As the server does: the screen first, then its config.
        startScreen(ScreenInfo(id = 1, name = "menu"), mapOf("Aaden" to "{}"), screenFirst = true)
        // Waits until the pushed config reaches the screen client, because the provider starts
        // only once its section is present.
        assertTrue(await(10000) { ScreenClient2.getInstance().getConfigInfo()?.get("Aaden") != null })

        // The host's part: create the services the program started.
        assertTrue(await(20000) { host.Services.startPending(); host.Services.get(AadenService::class.java) != null })

        // The permission is granted to the app before the broadcast goes out.
        shadowOf(app).grantPermissions("com.pos.aaden.SEND_DATA_JUDGMENT_PERMISSION")
        // The menu extra holds a data array; Size and Size_Title become sizeCode and sizeTitle in
        // the item sent out.
        app.sendBroadcast(Intent("com.pos.aaden.ACTION").putExtra("menu", "{\"data\":[{\"Size\":\"L\",\"Size_Title\":\"Large\"}]}"))

        // The broadcast reaches the provider through the service, which is why the service had to
        // be created first.
        assertTrue(await(10000) { calls.isNotEmpty() })
        val item = calls.last().getJSONObject(0).getJSONArray("menu").getJSONObject(0)
        assertEquals("L", item.getString("sizeCode"))
        assertEquals("Large", item.getString("sizeTitle"))
    }
}
