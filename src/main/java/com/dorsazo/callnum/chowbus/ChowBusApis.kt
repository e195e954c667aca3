/*
 * Three blocking ChowBus requests share one helper that runs them on the call-number HTTP client.
 * The token request returns the token, the menu-list request keeps only the first menu id, and the
 * item request returns raw JSON. A caller chains them by passing the token and menu id into the
 * later requests.
 */
package com.dorsazo.callnum.chowbus

import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/** The ChowBus open API base. */
internal const val CHOWBUS_BASE = "https://open-api.chowbus.com/api/v1"

/** Runs the request on the call-number client and returns the body text; non-200 fails. */
internal fun chowBusCall(request: Request): String {
    // execute() blocks the calling thread until the reply arrives, so these calls belong off the
    // main thread.
    val response = try {
        CallNumManager.getInstance().getHttpClient().newCall(request).execute()
    } catch (e: IOException) {
        // A network IOException is rethrown as whatever NetCore.mapIoException builds.
        throw NetCore.mapIoException(e)
    }
    // use closes the response even when the status check throws.
    response.use {
        // A missing body reads as ""; the token and menu calls then fail when they parse it as
        // JSON.
        val text = it.body?.string() ?: ""
        if (it.code != 200) {
            // The body text is carried in the message; for example, a 401 reply gives
            // "[chowbus]->" followed by its body.
            throw NetCoreException(4, it.code, "[chowbus]->$text")
        }
        return text
    }
}

/**
 * Client-credentials token (valid an hour): the access_token text, "" when the reply has none.
 */
class ChowBusTokenApi : ApiRequest("ChowBusTokenApi_method") {
    override fun requestApi(engine: NetCore): String {
        val body = JSONObject()
            .put("grant_type", "client_credentials")
            .put("client_id", "YOUR_CLIENT_ID")
            .put("client_secret", "YOUR_CLIENT_SECRET")
            .toString().toRequestBody("application/json".toMediaType())
        val text = chowBusCall(Request.Builder().url("$CHOWBUS_BASE/oauth/token").post(body).build())
        return JSONObject(text).optString("access_token")
    }
}

/**
 * The restaurant's menus: the first menu's id, "" when it has none.
 */
class ChowBusMenuListApi(private val entityId: String, private val token: String) : ApiRequest("ChowBusMenuListApi_method") {
    override fun requestApi(engine: NetCore): String {
        val request = Request.Builder().url("$CHOWBUS_BASE/restaurants/$entityId/menus")
            .addHeader("Authorization", "Bearer $token").get().build()
        val menus = JSONObject(chowBusCall(request)).optJSONArray("data")
        // A missing data array, an empty one, or a first entry that is not an object all give "".
        return menus?.optJSONObject(0)?.optString("id") ?: ""
    }
}

/**
 * One menu's items as the raw JSON {"data":{"data":[items],"page":{..}}}.
 */
class ChowBusMealApi(private val menuId: String, private val entityId: String, private val token: String) : ApiRequest("ChowBusMealApi_method") {
    override fun requestApi(engine: NetCore): String {
        val request = Request.Builder().url("$CHOWBUS_BASE/restaurants/$entityId/menus/$menuId/items")
            .addHeader("Authorization", "Bearer $token").get().build()
        return chowBusCall(request)
    }
}
