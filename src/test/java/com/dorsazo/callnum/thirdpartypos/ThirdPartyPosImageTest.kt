// Test: ThirdPartyPosModule's IM image command (cmd_third_party_pos_add_img), which works on any
// screen: each command publishes the full list of image URLs so far; a command without imageUrl
// publishes nothing.
package com.dorsazo.callnum.thirdpartypos

import app.im.StandInImModule
import com.dorsazo.data.ScreenInfo
import host.await
import host.callsOf
import host.lockPort
import host.startScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThirdPartyPosImageTest {
    /**
     * Builds the IM control message. A null url leaves out the imageUrl key entirely.
     */
    private fun command(url: String?) = "[@ds_control@][[##json##:{\"cmd\":\"cmd_third_party_pos_add_img\"" +
        (if (url == null) "" else ",\"imageUrl\":\"$url\"") + "}]]"

    @Test
    fun imImageCommandPublishesTheUrlList() {
        lockPort(12315) // the program's socket server in the test JVM beside this one takes it too
        System.setProperty("netcore.loopback.hosts", "255.255.255.255") // the UDP announcement to the broadcast address stays on this machine
        // Collects the image lists that the module publishes under "imageUrl".
        val images = callsOf("thirdPartyPos", "imageUrl")
        val im = StandInImModule()
        // This is a "menu" screen, which shows the command is handled whatever the screen type.
        startScreen(ScreenInfo(id = 6, name = "menu01"), mapOf("shutuo_openapi_call" to "{\"entityid\":\"e1\",\"call_mode\":\"1\"}"),
            "menu01", modules = mapOf("im" to im))

        // Commands can only be delivered once the module has registered its IM callback.
        assertTrue(await { im.callback != null })
        // await runs the block again until a publish appears, sending both commands each time. The
        // URL-less one publishes nothing, so the first list holds only 1.png.
        assertTrue(await { im.receive("server", command(null)); im.receive("server", command("http://img/1.png")); images.isNotEmpty() })
        // This sends once; the wait below shows it was appended to the list.
        im.receive("server", command("http://img/2.png"))
        // Waits until the newest list ends with 2.png, using optJSONObject so an empty list gives
        // null instead of throwing.
        assertTrue(await { images.last().optJSONObject(images.last().length() - 1)?.getString("imageUrl") == "http://img/2.png" })
        // Sent until the module listens: every publish holds the whole list, one more each time.
        assertEquals(1, images[0].length())
        // The first publish comes from the first 1.png command, not from the one without a URL.
        assertEquals("http://img/1.png", images[0].getJSONObject(0).getString("imageUrl"))
        // Each publish adds exactly one URL, so the nth list has n entries. For example, three
        // publishes end with three URLs.
        assertEquals(images.size, images.last().length())
        // No entry is blank, which shows the commands without imageUrl added nothing.
        assertTrue((0 until images.last().length()).all { images.last().getJSONObject(it).getString("imageUrl").isNotEmpty() })
    }
}
