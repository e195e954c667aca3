// Test: the screen-name check reports the keyword of the screen name that the screen module holds; a
// "topmenu" screen reports the Top-list feature.
package com.dorsazo.reportdata.debug

import app.screen.ScreenClient2
import com.dorsazo.data.ScreenInfo
import host.await
import host.startScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenNameCheckTest {
    @Test
    fun topmenuScreenReportsTheTopList() {
        startScreen(ScreenInfo(id = 1, name = "shop-topmenu"), emptyMap(), "menu-json")
        assertTrue(await { ScreenClient2.getInstance().getScreenInfo()?.name == "shop-topmenu" })
        val results = ArrayList<String>()
        ScreenNameCheck().startCheck { _, info -> results.add(info.suggestion) }
        assertEquals(listOf("当前屏幕名称有关键词[topmenu],即开启Top榜功能"), results)
    }
}
