// Test helper: the setup the call-number tests share: the hub's calls of one caller, and the companion
// app com.dorsazo.server started with its screen module holding a screen and its config.
package host

import android.os.IBinder
import app.netcore.StandInNetCoreModule
import app.screen.ScreenClient2
import app.screen.StandInScreenModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The call lists the hub's listeners get from the caller named [caller], in the order they come. With
 * [key], only those whose first item has it, each copied as it comes (a module may go on changing a
 * list it sent).
 */
fun callsOf(caller: String, key: String? = null): MutableList<JSONArray> {
    // Copy-on-write because onCall runs on the program's threads while the test reads the list.
    val calls = CopyOnWriteArrayList<JSONArray>()
    // The listener is added to the singleton hub, so it sees every call made after this returns.
    CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
        override fun onCall(caller2: Caller, callInfo: JSONArray) {
            if (caller2.name != caller) return
            // Without key the list keeps the array the module sent, so later changes by the module
            // show through. With key, a list whose first item is missing or not an object is
            // dropped.
            if (key == null) calls.add(callInfo)
            else if (callInfo.optJSONObject(0)?.has(key) == true) calls.add(JSONArray(callInfo.toString()))
        }
    })
    return calls
}

/**
 * Starts the companion app (its netcore module [netcore], with [ca] among its files when given, and
 * [modules] beside the screen module) whose screen module holds [info], its API string [api] and
 * [config] (version 1). With [screenFirst] the server sends them as it does to a running program:
 * the screen once the program's callback is registered, and the config once ScreenClient2 holds
 * that screen.
 */
fun startScreen(info: ScreenInfo?, config: Map<String, String>, api: String? = null, screenFirst: Boolean = false,
                ca: ByteArray? = null, netcore: StandInNetCoreModule = StandInNetCoreModule(),
                modules: Map<String, IBinder> = emptyMap()): StandInScreenModule {
    val screen = StandInScreenModule()
    // Without screenFirst all three are set before install, so the program finds them on its first
    // request.
    if (!screenFirst) {
        screen.screenInfo = info
        screen.screenApi = api
        screen.config = ConfigInfo(1, config)
    }
    if (ca != null) netcore.files["stand-in-ca"] = ca
    // The screen module is added last, so it replaces any "screen" entry in modules.
    StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), 20030000, netcore, modules + ("screen" to screen))
    if (screenFirst) {
        assertTrue("screen callback", await(10000) { screen.callback != null })
        // screenFirst requires a non-null info; it throws here otherwise.
        val element = Json.encodeToJsonElement(ScreenInfo.serializer(), info!!)
        // screen_api is sent only when api is given.
        screen.update(JsonObject(if (api == null) mapOf("screen_info" to element)
            else mapOf("screen_info" to element, "screen_api" to JsonPrimitive(api))))
        assertTrue("screen info", await(20000) { ScreenClient2.getInstance().getScreenInfo()?.name == info.name })
        // Pushed only after ScreenClient2 reports the screen's name, keeping the server's order:
        // screen, then config.
        screen.pushConfig(ConfigInfo(1, config))
    }
    return screen
}
