// Test: CallHelper (what TCSLCallManager starts): IM sync commands with data timestamps each fetch
// the wait-call data from the cloud (get_dscall_datas_with_scence, screen from the server's screen
// module), and the data reaches the listener; an empty answer is reported as error 5603.
package app.callhelper

import app.im.StandInImModule
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Token
import com.dorsazo.net.StandInCloud
import host.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallHelperTest {
    /**
     * Only get_dscall_datas_with_scence is answered; its data array holds one entry with values
     * ["7"].
     */
    private val cloud = StandInCloud(0, mapOf("get_dscall_datas_with_scence" to
        "{\"rst\":\"ok\",\"data\":[{\"values\":[\"7\"]}]}"))

    @After
    fun stopCloud() {
        cloud.stop()
        // Clearing the property keeps the loopback mapping from reaching later tests in the same
        // JVM.
        System.clearProperty("netcore.loopback.hosts")
    }

    @Test
    fun imSyncFetchesTheWaitCallData() {
        // Routes gc.cloud.test to loopback, where the cloud listens.
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test")
        val module = StandInNetCoreModule().apply {
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("tok", "chat-1", System.currentTimeMillis() / 1000 + 86400))
        }
        val screen = StandInScreenModule().apply { screenInfo = ScreenInfo(id = 42, name = "call01"); screenApi = "call-json" }
        val im = StandInImModule()
        // Installs the netcore module with the two modules above under "screen" and "im", so the
        // helper's screen lookup and IM commands go to them.
        StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, module, mapOf("screen" to screen, "im" to im))

        val results = ArrayList<String>()
        val errors = ArrayList<Int>()
        CallHelper.getInstance().setListener(object : CallHelper.CallListener {
            override fun onError(i: Int, str: String) { errors.add(i) }
            override fun onResult(str: String) { results.add(str) }
        })
        // Stopping here, with the listener just set, yields one onError with 5601 and no result,
        // before any sync.
        CallHelper.getInstance().stop()
        assertEquals(listOf(5601), errors)

        // The sync command can only be delivered once the helper has registered its IM callback.
        assertTrue(await { im.callback != null })
        assertTrue(im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"pt_dscall_datas_sync\",\"data_timestamp\":\"1700\"}]]"))
        assertTrue(await { results.isNotEmpty() })
        // The listener gets the reply's data array as text, not the whole reply with rst.
        assertEquals("[{\"values\":[\"7\"]}]", results[0])
        // Each recorded call reads host, call name and token; the filter keeps only dscall calls,
        // so exactly one such fetch was made, with token tok.
        assertEquals(listOf("gc.cloud.test get_dscall_datas_with_scence tok"), cloud.calls.filter { "dscall" in it }) // the IoT gateway started at boot asks too
    }
}
