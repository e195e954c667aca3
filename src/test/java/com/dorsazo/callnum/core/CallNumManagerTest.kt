// Test: the call-number hub as MApplication starts it: a module runs while the screen config holds
// its key, its calls reach the hub's listeners, the KV store and (once per new content) the cloud's
// event upload, the host service replays it to a bound screen app, its `call` and `status` shell
// commands report it, and the key's removal tears it down.
package com.dorsazo.callnum.core

import host.await
import host.startScreen
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import app.dorsazo.client.KeyValueStore
import app.netcore.StandInNetCoreModule
import com.dorsazo.data.Caller
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Status
import com.dorsazo.data.Token
import com.dorsazo.callnumserver.CallNumService
import com.dorsazo.hardware.MApplication
import com.dorsazo.net.StandInCloud
import com.dorsazo.shell.StandInShellModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.zip.GZIPInputStream

/** A module keyed "x" that records what the hub asks of it. */
class XModule : CallnumModule("x", Caller.STYLE_BIG_SMALL, 1, "x") {
    /**
     * One entry per onStartup, holding the config JSON the hub passed, so a single start can be
     * told apart from repeats.
     */
    val startups = ArrayList<String>()
    /**
     * Counts onTeardown calls; the test expects exactly one after the key leaves the config.
     */
    var teardowns = 0
    override fun onStartup(config: JSONObject) {
        startups.add(config.toString())
        // As the modules do: a reported state takes it out of the torn-down state.
        notifyStateChange(Status.ok())
    }
    override fun onTeardown() { teardowns++ }
    override fun onReconfig(newConfig: JSONObject) {}
    /**
     * Builds a call with a single number and reports it under the module's own caller.
     */
    fun call(number: String) = notifyNewCall(genSingleCall(null, number))
}

/** MApplication with the module registered before the hub starts, as the program's boot list does. */
class HubTestApp : MApplication() {
    override fun onCreate() {
        com.dorsazo.net.NetCore.initContext(this)
        // Registered before super.onCreate, so the module is already in the hub when the program's
        // startup runs.
        CallNumManager.getInstance().register(module)
        super.onCreate()
    }

    companion object {
        /**
         * Kept in the companion object so the test reaches the same instance the app registered.
         */
        val module = XModule()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = HubTestApp::class)
class CallNumManagerTest {
    /**
     * Port 0 picks a free port; only upt_json gets a scripted reply.
     */
    private val cloud = StandInCloud(0, mapOf("upt_json" to "{\"rst\":\"ok\"}"))

    @After
    fun stopCloud() = cloud.stop()


    @Test
    fun runsModuleByConfigKeyAndFansOutItsCalls() {
        // Routes the cloud hostname to loopback, where the local cloud listens.
        System.setProperty("netcore.loopback.hosts", "gc.cloud.test")
        // An expiry one day ahead in epoch seconds, so the token stays valid for the whole test.
        val far = System.currentTimeMillis() / 1000 + 86400
        val netcore = StandInNetCoreModule().apply {
            // The GC node's base URL points at the local cloud's port.
            nodes = Lookup(listOf(Lookup.Node(name = "GC", baseUrl = "http://gc.cloud.test:${cloud.port}")))
            client = ClientInfo("02:00:00:00:00:01", "did-1", "box", "rk3399")
            tokens.add(Token("token", "chat", far))
        }
        val shell = StandInShellModule()
        val screen = startScreen(ScreenInfo(id = 42, name = "call01", shopId = 7, shopName = "shop"), mapOf("x" to "{\"a\":1}"),
            "call01-json", netcore = netcore, modules = mapOf("shell" to shell))
        val module = HubTestApp.module
        assertTrue(await(5000) { module.startups.isNotEmpty() })
        // The module started exactly once, with the value stored under its key.
        assertEquals(listOf("{\"a\":1}"), module.startups)

        val calls = ArrayList<Pair<String, String>>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) { calls.add(caller.name to callInfo.toString()) }
        })
        module.call("A12")
        // The check runs with no await, so the listener must have been called before call
        // returned.
        assertEquals(listOf("x" to "[{\"values\":[\"A12\"]}]"), calls)
        // The hub also stores the last call in the KV store, under the key x_body.
        assertTrue(KeyValueStore.getInstance().getString("x_body")!!.contains("\"callData\":[{\"values\":[\"A12\"]}]"))
        // Other parts of the start (the upgrade check) reach the same cloud; only the event uploads count.
        val uploads = { cloud.calls.filter { it.contains("upt_json") } }
        assertTrue(await(10000) { uploads().isNotEmpty() })
        // Exactly one upload, recorded as host, endpoint and the token's name.
        assertEquals(listOf("gc.cloud.test upt_json token"), uploads())

        // The same content again reaches no listener and is not uploaded a second time.
        module.call("A12")
        // Waits a full second on a predicate that never holds, giving any duplicate delivery or
        // upload time to appear.
        await(1000) { false }
        assertEquals(1, calls.size)
        assertEquals(1, uploads().size)

        // A screen app binding the hub's host service (version 4) gets the last call gzipped.
        val replayed = ArrayList<Pair<String, String>>()
        // Acts as the screen app's listener: transaction 6 with a leading 1 carries a Caller and
        // then gzipped call bytes, and anything else is acknowledged and ignored.
        val screenApp = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.dorsazo.callnumserver.ICallNumListener")
                // The leading int 1 is the usual AIDL marker for a non-null parcelable that
                // follows.
                if (code == 6 && data.readInt() == 1) {
                    val caller = Caller.CREATOR.createFromParcel(data)
                    replayed.add(caller.name to GZIPInputStream(data.createByteArray()!!.inputStream()).reader().readText())
                }
                return true
            }
        }
        val service = Robolectric.buildService(CallNumService::class.java).create().get()
        val request = Parcel.obtain().apply {
            writeInterfaceToken("com.dorsazo.callnumserver.ICallNumAidlInterface")
            writeStrongBinder(screenApp)
            // With version 4, the replay arrives gzipped.
            writeInt(4)
        }
        // Transaction 1 registers the listener binder, and the replay of the last call follows
        // that registration.
        service.onBind(Intent("com.dorsazo.callnumserver.ICallNumAidlInterface"))!!.transact(1, request, Parcel.obtain(), 0)
        assertTrue(await(5000) { replayed.isNotEmpty() })
        // The replay holds the same caller and content the listener saw, even though the second,
        // identical call was dropped.
        assertEquals(listOf("x" to "[{\"values\":[\"A12\"]}]"), replayed)

        // The hub's shell commands, run by the server's shell module, show the module and its call.
        assertTrue(await(5000) { shell.commands.map { it.cmd }.containsAll(listOf("call", "status")) })
        // Command output is published through the shell module rather than returned, hence the
        // wait below.
        shell.execute("t", "call", arrayOf())
        shell.execute("t", "status", arrayOf())
        assertTrue(await(5000) { shell.published.size == 2 })
        // Index 3 of each published message holds the command's text.
        val callOut = shell.published[0][3] as String
        // The call report gives key/style/number, then the module's config and its state.
        assertTrue(callOut, callOut.contains("x/bigsmall/1\n  config[x]: {\"a\":1}\n  state: "))
        assertTrue(callOut, callOut.contains(" - [{\"values\":[\"A12\"]}]"))
        val statusOut = shell.published[1][3] as String
        assertTrue(statusOut, statusOut.contains("Working calls status info"))

        // The key leaving the config tears the module down.
        screen.pushConfig(ConfigInfo(2, emptyMap()))
        // Config version 2 no longer holds x, which causes exactly one teardown.
        assertTrue(await(5000) { module.teardowns == 1 })
    }
}
