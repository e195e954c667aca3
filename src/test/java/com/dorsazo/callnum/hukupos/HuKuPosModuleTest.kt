// Test: the HuKu module as MApplication registers it (key "huku_call", with huku_group_info), on a
// "call" screen: PosCallHelper finds the LAN POS by the UDP search {"udpType":999} (the broadcast
// address listed in netcore.loopback.hosts), learns its HTTP address from the 888 reply, and its
// getcalllist reply becomes the call list: values as arrays, the newly called ticket marked 1314.
// HukuSessionCheck's status text (DebugManager's, as the "status" shell command shows it) then reports
// the call interface ok; the IM check command runs its chain to the LAN check of the POS's address
// (failing here, with no shell service to ping from); once the POS is down the next poll fails.
package com.dorsazo.callnum.hukupos

import android.os.Looper
import app.im.StandInImModule
import com.dorsazo.data.ScreenInfo
import com.dorsazo.reportdata.DebugManager
import host.await
import host.callsOf
import host.lockPort
import host.startScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HuKuPosModuleTest {
    /**
     * There are two ready tickets. A12 has the later calledTimestamp, 2 against 1, and it is the
     * one expected to lead the list marked 1314.
     */
    private val calls = "[{\"state\":\"ready\",\"values\":\"A12\",\"calledTimestamp\":2},{\"state\":\"ready\",\"values\":\"A11\",\"calledTimestamp\":1}]"
    // Both test JVMs may run a shuTuo POS on the fixed UDP port.
    init { lockPort(28422) }
    /**
     * Property initializers and init blocks run in source order, so the port is locked before this
     * POS binds it.
     */
    private val pos = StandInShuTuoPos(28422, mapOf("getcalllist" to
        "{\"code\":\"000\",\"call\":${JSONObject.quote(calls)}}"))

    @After
    fun stop() {
        pos.stop()
        // The property is cleared so later tests in the same JVM resolve names as usual.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun lanPosCallListBecomesTheCallListAndTheHealthCheckFollowsThePos() {
        System.setProperty("netcore.loopback.hosts", "255.255.255.255")
        val got = callsOf("pelvatix")
        // The IM module is kept so a command can be delivered to it later in the test.
        val im = StandInImModule()
        startScreen(ScreenInfo(id = 1, name = "call1", shopId = 7), mapOf("huku_call" to "{\"entityid\":\"S1\"}",
            "huku_group_info" to "{\"groupid\":\"G1\",\"brandId\":\"B1\"}"), "call-json", modules = mapOf("im" to im))

        // The first call list must arrive within 30 s, once discovery and the first getcalllist
        // have worked.
        assertTrue(await(30000) { got.isNotEmpty() })
        assertTrue(pos.asked.contains("getcalllist"))
        val list = got.last()
        // The POS sends values as a plain string, and it arrives as a one-element array.
        assertEquals("A12", list.getJSONObject(0).getJSONArray("values").getString(0))
        assertEquals("1314", list.getJSONObject(0).optString("visitorStatus"))
        assertEquals("A11", list.getJSONObject(1).getJSONArray("values").getString(0))
        // Only the newest called ticket gets 1314, so A11's status must differ.
        assertTrue(list.getJSONObject(1).optString("visitorStatus") != "1314")

        // The status is read afresh each time because the text changes as the checks run.
        val status = { DebugManager.get().lastCheckSessionAll() }
        // Once a poll has worked, the call-interface check must report success.
        assertTrue(await(30000) { status().contains("叫号接口检查：示例公司屏幕请求第三方平台[叫号]接口正常") })
        assertTrue(status(), status().contains("[检查弧酷POS的数据交互是否正常]"))
        // An ops message that wraps a JSON cmd starts the third-party debug check chain.
        im.receive("ops", "[@ds_control@][[##json##:{\"cmd\":\"cmd_shutuo_thirdparty_debug_check\"}]]")
        // The chain ends at the ping of the POS's address, which cannot succeed here.
        assertTrue(await(10000) { status().contains("无法ping通IP{127.0.0.1}") })
        // With the POS gone, no later poll is answered.
        pos.stop()
        // The call list is polled again 5 min 10 s after the last answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(311))
        // That unanswered poll turns the call-interface check into the error report.
        assertTrue(await(30000) { status().contains("叫号接口检查：示例公司屏幕请求第三方平台[叫号]接口报错") })
    }
}
