// Stand-in for the "screen" module of the companion app com.dorsazo.server: the server side of
// screen/ipc/ScreenModule.java. It answers the proxy's transactions with the screen info, fetch
// state, config and on/off lists a run gives it (stubs/app/dorsazo/StandInServer.kt reads them
// from the run's data file) and calls the registered ScreenCallback when they change.
package app.screen

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class StandInScreenModule : Binder() {
    @Volatile var screenInfo: ScreenInfo? = null
    /** The screen's API string, which getScreenName answers and listeners get beside the info. */
    @Volatile var screenApi: String? = null
    @Volatile var fetchState: ScreenFetchState? = null
    @Volatile var config: ConfigInfo? = null
    @Volatile var onOffs: List<OnOffs>? = null
    @Volatile var callback: IBinder? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in listOf(1, 2, 3, 4, 5, 8)) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface("com.dorsazo.module.screen.IScreenModule")
        reply!!.writeNoException()
        when (code) {
            1 -> callback = data.readStrongBinder()
            2 -> writeOrNull(reply, screenInfo)
            3 -> reply.writeString(screenApi)
            4 -> writeOrNull(reply, fetchState)
            5 -> writeOrNull(reply, config)
            8 -> reply.writeTypedList(onOffs)
        }
        return true
    }

    /**
     * Takes the run's data: screen_info (ScreenInfo's fields), screen_api (string or object; by
     * default the screen_info text), fetch_state {type, msg}, screen_config {version, configs:
     * section name to a JSON string or object}, on_offs (OnOffs' fields). A value that differs
     * from the one held replaces it and goes to the registered callback, as the server sends it.
     */
    fun update(data: JsonObject) {
        data["screen_info"]?.let { element ->
            val info = json.decodeFromJsonElement(ScreenInfo.serializer(), element)
            val api = data["screen_api"]?.let(::text) ?: element.toString()
            if (info != screenInfo || api != screenApi) {
                screenInfo = info
                screenApi = api
                call(1) { writeString(api); writeInt(1); info.writeToParcel(this, 0) }
            }
        }
        data["fetch_state"]?.jsonObject?.let { element ->
            val type = element["type"]?.jsonPrimitive?.content ?: ""
            val msg = element["msg"]?.jsonPrimitive?.content ?: ""
            if (type != fetchState?.type || msg != fetchState?.msg) {
                val state = ScreenFetchState(type, msg)
                fetchState = state
                call(2) { writeInt(1); state.writeToParcel(this, 0) }
            }
        }
        data["screen_config"]?.jsonObject?.let { element ->
            val info = ConfigInfo(
                element["version"]?.jsonPrimitive?.long ?: 0,
                element["configs"]?.jsonObject?.mapValues { text(it.value) } ?: emptyMap()
            )
            if (info != config) {
                pushConfig(info)
            }
        }
        data["on_offs"]?.let { element ->
            val list = json.decodeFromJsonElement(ListSerializer(OnOffs.serializer()), element)
            if (list != onOffs) {
                onOffs = list
                call(5) { writeTypedList(list) }
            }
        }
    }

    /** Holds info and sends it to the registered callback, as the server does with a new config. */
    fun pushConfig(info: ConfigInfo) {
        config = info
        call(3) { writeInt(1); info.writeToParcel(this, 0) }
    }

    /** Calls the registered ScreenCallback's method code with the arguments write puts. */
    private fun call(code: Int, write: Parcel.() -> Unit) {
        val target = callback ?: return
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback")
            data.write()
            target.transact(code, data, null, FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }

    private fun writeOrNull(reply: Parcel, value: android.os.Parcelable?) {
        if (value == null) {
            reply.writeInt(0)
        } else {
            reply.writeInt(1)
            value.writeToParcel(reply, 0)
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private fun text(element: JsonElement): String =
            if (element is JsonPrimitive && element.isString) element.content else element.toString()
    }
}
