// Test: the LAN POS module ("qdm") as MApplication registers it: with qdm_storage's address (a host
// in netcore.loopback.hosts) it polls the LAN POS stand-in's endpoints (8080 refused, then 8081), keeps
// the products and promotions PosManager answers, and the shell command `pos --dump` shows them.
package app.pos

import host.await
import host.lockPort
import host.startScreen
import com.dorsazo.callnum.StandInVendorApi
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.PosQueryRst
import com.dorsazo.data.ScreenInfo
import com.dorsazo.shell.StandInShellModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosDiscoveryCacheTest {
    /**
     * lockPort runs at construction, before the test method, so 8080 stays refused for the whole
     * poll.
     */
    init { lockPort(8080) } // refused while this test runs: no other test's server holds it
    /**
     * getreducecostskus answers with code -1 and getfruitskus with empty data, so only the product
     * and promotion categories should hold a record.
     */
    private val pos = StandInVendorApi(8081, mapOf(
        "/api/getactiveskus" to "{\"code\":0,\"data\":[{\"skucode\":\"1\",\"skuname\":\"苹果\",\"saleunit\":\"kg\"," +
            "\"originalprice\":9.0,\"promotionprice\":8.0}]}",
        "/api/getpromotionskus" to "{\"code\":0,\"data\":[{\"skucode\":\"2\",\"skuname\":\"梨\",\"saleunit\":\"个\"," +
            "\"originalprice\":3.0,\"promotionprice\":2.5}]}",
        "/api/getreducecostskus" to "{\"code\":-1,\"message\":\"none\"}",
        "/api/getfruitskus" to "{\"code\":0,\"data\":[]}",
    ))

    @After
    fun stop() = pos.stop()

    @Test
    fun lanPosIsPolledAndItsRecordsAnswerQueriesAndDump() {
        System.setProperty("netcore.loopback.hosts", "qdm.lan.test")
        val shell = StandInShellModule()
        val screen = startScreen(ScreenInfo(id = 3, name = "menu", shopId = 9, shopName = "shop"),
            mapOf("qdm_storage" to "{\"qdm_url\":\"qdm.lan.test\"}"), "menu-json", modules = mapOf("shell" to shell))

        val manager = PosManager.getInstance()
        // singleOrNull yields null until exactly one result exists, so the await keeps asking.
        fun rst() = manager.queryPos("q?pos=qdm&type=product,promotion").singleOrNull() as PosQueryRst?
        assertTrue(await(20000) { rst()?.data?.get("product")?.isNotEmpty() == true })
        val rst = rst()!!
        val product = rst.data.getValue("product").single()
        assertEquals("1", product.id)
        // Per-kg prices are shown per 斤.
        assertEquals("4.50", product.json.getString("origin_price"))
        assertEquals("斤", product.json.getString("prod_unit"))
        assertEquals("2.50", rst.data.getValue("promotion").single().json.getString("prod_price"))
        // The second space-separated field of each recorded request is taken as its path. All four
        // endpoints must have been asked, the failing one too.
        val asked = pos.requests.map { it.split(' ')[1] }
        assertTrue(asked.toString(), asked.containsAll(listOf("/api/getactiveskus",
            "/api/getpromotionskus", "/api/getreducecostskus", "/api/getfruitskus")))

        assertTrue(await(5000) { shell.commands.any { it.cmd == "pos" } })
        shell.execute("t", "pos", arrayOf("--dump"))
        assertTrue(await(10000) { shell.published.isNotEmpty() })
        // Field 3 of the first published entry carries the result text.
        assertTrue(shell.published[0][3] as String, (shell.published[0][3] as String).startsWith("Collect finished"))
        val dump = java.io.File(RuntimeEnvironment.getApplication().filesDir, "posDump.txt").readText()
        // The dump file lists each category with its record count.
        assertTrue(dump, dump.contains("=> product[1 record]") && dump.contains("=> promotion[1 record]"))

        // The module stopped and started again with the same address polls the POS again.
        screen.pushConfig(ConfigInfo(2, mapOf()))
        val qdm = (PosManager::class.java.getDeclaredField("modules").apply { isAccessible = true }.get(manager) as Map<*, *>)["qdm"] as PosModule
        assertTrue(await(10000) { qdm.status.state == "stop" })
        // Clearing the requests means the next check sees only polls made after the restart under
        // config version 3.
        pos.requests.clear()
        screen.pushConfig(ConfigInfo(3, mapOf("qdm_storage" to "{\"qdm_url\":\"qdm.lan.test\"}")))
        assertTrue(await(20000) { pos.requests.any { it.contains("/api/getactiveskus") } })
    }
}
