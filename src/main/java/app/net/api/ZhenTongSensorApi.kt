/*
 * Fetches the store's sensor list from the zhenTong path by an authenticated GET and returns the
 * reply's "data" field as a string. Unlike its sibling requests, it always takes its client from
 * the engine and never from CallNumManager. A null or empty body or a code other than "200" throws
 * NetCoreException tagged 4, while bad JSON throws JSONException.
 */
package app.net.api

import android.text.TextUtils
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import okhttp3.Request
import org.json.JSONObject

class ZhenTongSensorApi(shopCode: String, private val token: String) :
    ApiRequest("ZhenTongDeviceApi_method") {
    private var url =
        "https://heatmap-backend.restaurant.example:8080/api/zhenTong/sensors?store_code=$shopCode"

    override fun requestApi(engine: NetCore): String {

        // Uses only the engine's client; the shared CallNumManager client is never consulted here.
        var httpClient = engine.getHttpClient(3000)

        val request: Request = Request.Builder().url(url).header(
            "Authorization", "Bearer ${token}"
        ).build()
        // Synchronous, so callers must be on a background thread.
        val response = httpClient.newCall(request).execute()
        val responseBody = response.body
            ?: throw NetCoreException(
                4,
                response.code,
                "response.body() is null!"
            )

        val loextResponse: String = responseBody.string()
        if (TextUtils.isEmpty(loextResponse)) {
            throw NetCoreException(
                4,
                response.code,
                "responseBody.string() is null!"
            )
        }
        val jsonObject = JSONObject(loextResponse)

        // A missing code reads as "" and is treated as a failure.
        val code = jsonObject.optString("code")
        if (!TextUtils.equals(code, "200")) {
            val msg = jsonObject.optString("msg")
            // A numeric body code such as "500" is reported as 500; otherwise the HTTP status is
            // used.
            throw NetCoreException(4, code.toIntOrNull() ?: response.code, msg)
        }
        // Gives "" when data is absent.
        return jsonObject.optString("data", "")


    }
}
