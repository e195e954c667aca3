// Test: CallnumModule's rules: genSingleCall/prop, the sold-out delay read from the screen config,
// and a call made off the main thread reaching the hub with the caller it was made for.
package com.dorsazo.callnum.core

import host.await
import host.startScreen
import android.os.Looper
import com.dorsazo.data.Caller
import com.dorsazo.data.Status
import com.dorsazo.hardware.MApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A module keyed "y" that exposes the base class's helpers. */
class YModule : CallnumModule("y", Caller.STYLE_READY_WAIT, 1, "y") {
    /**
     * Set by onStartup, so the test can wait until the hub has started the module.
     */
    var started = false
    override fun onStartup(config: JSONObject) {
        started = true
        notifyStateChange(Status.ok())
    }
    override fun onTeardown() {}
    override fun onReconfig(newConfig: JSONObject) {}
    /**
     * Extras become fields next to the values array.
     */
    fun single(extras: Map<String, String>?, number: String) = genSingleCall(extras, number)
    /**
     * prop takes alternating keys and values.
     */
    fun props(vararg kv: String) = prop(*kv)
    /**
     * Reports under the given Caller rather than the module's own, so the test can check which
     * caller arrives after the thread hop.
     */
    fun callFor(caller: Caller, number: String) = notifyNewCall(caller, JSONArray().put(genSingleCall(null, number)))
}

class ModuleTestApp : MApplication() {
    override fun onCreate() {
        com.dorsazo.net.NetCore.initContext(this)
        // Registered before super.onCreate, so the hub knows the module from the start.
        CallNumManager.getInstance().register(module)
        super.onCreate()
    }

    companion object {
        val module = YModule()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ModuleTestApp::class)
class CallnumModuleTest {

    @Test
    fun buildsCallsReadsSoldOutDelayAndKeepsTheCallerOffTheMainThread() {
        val module = ModuleTestApp.module
        // The pair state/ready becomes a state field placed after the values array.
        assertEquals("{\"values\":[\"101\"],\"state\":\"ready\"}", module.single(module.props("state", "ready"), "101").toString())
        try {
            // An odd count leaves a key without a value, so prop must throw
            // IllegalArgumentException.
            module.props("a")
            throw AssertionError("odd count accepted")
        } catch (expected: IllegalArgumentException) {
        }

        // No screen is given; only the config matters, and its sold-out entry sets the delay in
        // minutes.
        startScreen(null, mapOf("y" to "{}", "menu_sold_out_duration_key" to "{\"menu_sold_out_duration\":3}"))
        assertTrue(await(5000) { module.started })
        // A configured 3 (minutes) means 180 s.
        assertEquals(180000L, module.getSoldOutDelayMS())

        val callers = ArrayList<String>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) { callers.add(caller.name) }
        })
        // join ensures the worker thread's call has been made before await starts; the call
        // arrives under "table", not "y".
        Thread { module.callFor(Caller("table", Caller.STYLE_READY_WAIT, 1), "7") }.apply { start(); join() }
        assertTrue(await(5000) { callers.isNotEmpty() })
        assertEquals(listOf("table"), callers)

        // A teardown made off the main thread ends in the stopped state, without a crash.
        Thread { module.teardown() }.apply { start(); join() }
        // Drains the main looper so any work the teardown posted runs before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(module.state.isTeardown)
    }
}
