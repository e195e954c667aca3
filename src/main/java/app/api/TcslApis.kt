/*
 * Three ApiRequests that each make one JSON method call through callDsadm. callDsadm hands the
 * method name and the params text to NetCore.callApi for "GC" on the /dsadm/api/json path, and
 * maps the reply's JSON object to a typed result with the given lambda. ScreenConfigApi fetches a
 * screen's Config2, and TcslDataApi sends such a config as its params to get item and featured
 * records. ReportDataApi sends a TcslResult's items back for one shop.
 */
package app.api

import com.dorsazo.data.PosRecord
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.JsonParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

/** The call through the server's dsadm JSON API that each TCSL request below makes. */
private fun <T> callDsadm(engine: NetCore, method: String, params: JSONObject, parse: (JSONObject) -> T): T? =
    engine.callApi("GC", "/dsadm/api/json", method, params.toString(), ResponseParser<T> { text ->
        object : JsonParser.JsonObjectParser() {
            // The lambda's result goes back untyped and is cast to T unchecked, so a lambda
            // returning the wrong type fails only where the caller uses the value.
            override fun parseObject(json: JSONObject): Any? = parse(json)
        }.parse(text) as T
    }) as T?

/** The TCSL config the server holds for one screen (its "tcsl_config" object), or null. */
class ScreenConfigApi(private val screenId: Long) : ApiRequest("get-screen-tcsl-config") {
    override fun requestApi(engine: NetCore): ConfigStore.Config2? =
        callDsadm(engine, "get_screen_tcsl_config", JSONObject().put("screen_id", screenId)) { json ->
            json.optJSONObject("tcsl_config")?.let { ConfigStore.Config2.fromJson(it) }
        }
}

/** A TCSL shop's sold items ("items") and featured promotions ("featured"), as POS records. */
class TcslDataApi(private val config: ConfigStore.Config2) : ApiRequest("get-tcsl-data") {
    /**
     * A field is null when the reply lacks that array, and an empty list when the array is present
     * but empty.
     */
    class TcslResult(@JvmField val items: List<PosRecord>?, @JvmField val featured: List<PosRecord>?)

    override fun requestApi(engine: NetCore): TcslResult? =
        callDsadm(engine, "get_tcsl_data", config.toJson()) { json ->
            TcslResult(records(json.optJSONArray("items")), records(json.optJSONArray("featured")))
        }

    private fun records(array: JSONArray?): List<PosRecord>? {
        if (array == null) return null
        // Elements that are not objects are dropped by mapNotNull. Each record is keyed by item_id
        // ("" when missing) and keeps the whole object.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .map { PosRecord(it.optString("item_id"), it) }
    }
}

/** Reports a shop's TCSL items to the server; true once it took them. */
class ReportDataApi(private val shopId: Long, private val result: TcslDataApi.TcslResult) :
    ApiRequest("report-tcsl-data") {
    override fun requestApi(engine: NetCore): Boolean? {
        val items = JSONArray()
        // Only items are sent, never featured. A null items list sends an empty array.
        result.items?.forEach { items.put(it.json) }
        // The parse lambda ignores the reply's contents, so any reply that callDsadm parses yields
        // true.
        return callDsadm(engine, "report_tcsl_data", JSONObject().put("shop_id", shopId).put("items", items)) { true }
    }
}
