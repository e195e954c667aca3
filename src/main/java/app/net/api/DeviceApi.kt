/*
 * Sends a map as JSON by POST to a path on the device API host and returns the reply's "data"
 * field as a string. requestApi blocks until the reply arrives. It then checks that the body
 * exists, that it is non-empty, and that it carries code "200". Each failed check throws a
 * NetCoreException tagged 4, while a reply that is not valid JSON surfaces as JSONException
 * instead.
 */
package app.net.api

import android.text.TextUtils
import com.google.gson.Gson
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DeviceApi(private val pathUrl: String, private val body: Map<*, *>, private val flag: Boolean = false) :
    ApiRequest("DeviceApi_method") {

    private var gson = Gson()
    /**
     * Built once at construction, with pathUrl appended as-is, so pathUrl must carry its own
     * leading slash.
     */
    private var url = "https://iems-api.restaurant.example" + pathUrl

    override fun requestApi(engine: NetCore): String {

        // prefer the shared client, fall back to the engine's own
        var httpClient = CallNumManager.getInstance().getHttpClient() ?: engine.getHttpClient(3000)
        // Gson writes the map's entries as members of one JSON object.
        val json = gson.toJson(body)
        val requestBody: RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val request: Request = Request.Builder().url(url).post(requestBody).build()
        // execute() is synchronous, so this must run off the Android main thread.
        val response = httpClient.newCall(request).execute()
        val responseBody = response.body
            ?: throw NetCoreException(4, response.code, "response.body() is null!")
        val loextResponse = responseBody.string()
        if (TextUtils.isEmpty(loextResponse)) {
            throw NetCoreException(4, response.code, "responseBody.string() is null!")
        }
        val jsonObject = JSONObject(loextResponse)

        // optString yields "" for a missing code, which then fails the check below like any other
        // non-"200" value.
        val code = jsonObject.optString("code")
        if (!TextUtils.equals(code, "200")) {
            val msg = jsonObject.optString("msg")
            // A numeric body code wins over the HTTP status. For example, "500" reports 500, while
            // "" or "E1" falls back to response.code.
            throw NetCoreException(4, code.toIntOrNull() ?: response.code, msg)
        }
        // An absent data field returns ""; a nested object or array comes back as its JSON text.
        return jsonObject.optString("data", "")

    }
}
