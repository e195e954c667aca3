/*
 * Looks up a single store by its code through an authenticated GET and returns the reply's "data"
 * field as a string. The request blocks until it completes. Only a non-empty body with code "200"
 * gets through; the other cases throw NetCoreException tagged 4, and an unparseable body throws
 * JSONException.
 */
package app.net.api

import android.text.TextUtils
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import okhttp3.Request
import org.json.JSONObject

class StoreByCodeApi(private val shopCode: String,private val token: String) :
    ApiRequest("PeopleImgApi_method") {

    /**
     * shopCode is interpolated raw into the query, so characters such as "&" or spaces would
     * change the query.
     */
    private var url = "https://heatmap-backend.restaurant.example:8080/api/store/queryByCode?store_code=${shopCode}"

    override fun requestApi(engine: NetCore): String {
        // prefer the shared client, fall back to the engine's own
        var httpClient = CallNumManager.getInstance().getHttpClient() ?: engine.getHttpClient(3000)
        // The token travels as a Bearer Authorization header; a GET is implied by the missing
        // method call.
        val request: Request = Request.Builder().url(url).header(
            "Authorization","Bearer ${token}"
        ).build()
        // Blocking call, made on whatever thread invokes requestApi.
        val response = httpClient.newCall(request).execute()
        val responseBody = response.body
            ?: throw NetCoreException(4, response.code, "response.body() is null!")
        val loextResponse = responseBody.string()
        if (TextUtils.isEmpty(loextResponse)) {
            throw NetCoreException(4, response.code, "responseBody.string() is null!")
        }
        val jsonObject = JSONObject(loextResponse)

        val code = jsonObject.optString("code")
        // An absent code becomes "" and is rejected like any other non-"200" value.
        if (!TextUtils.equals(code, "200")) {
            val msg = jsonObject.optString("msg")
            // Uses the body code when it parses as an integer, for example "404" gives 404, else
            // the HTTP status.
            throw NetCoreException(4, code.toIntOrNull() ?: response.code, msg)
        }
        // Returns "" when data is missing and raw JSON text when it is an object.
        return jsonObject.optString("data", "")

    }
}
