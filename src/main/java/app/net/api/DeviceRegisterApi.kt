/*
 * Registers a device under a store. It serialises the device name and store code, passes that JSON
 * through EncryptUtil.encryptTwice, and posts the result wrapped in an encryptedData field. It
 * returns the reply's "data" field. The body, emptiness and code "200" checks match the other
 * requests, but the error text comes from "message" and the error code is always the HTTP status.
 */
package app.net.api

import android.text.TextUtils
import android.util.Log
import app.crypto.EncryptUtil
import com.google.gson.Gson
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.pos.schedule.model.bean.DeviceRegisterRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 设备注册
 * */
class DeviceRegisterApi(private val deviceName: String, private val storeCode: String) :
    ApiRequest("LoginApi_method") {
    private val gson = Gson()
    private val url = "https://heatmap-backend.restaurant.example:8080/api/device/register"

    override fun requestApi(engine: NetCore): String {
        val body = DeviceRegisterRequest(deviceName, storeCode)
        val json = gson.toJson(body)

        // The envelope below carries only this string, never the plain JSON.
        val encryptedData = EncryptUtil.encryptTwice(json)

        Log.d("LoginApi", "encryptedData json:" + json + ",size:" + encryptedData.length)

        // Built by concatenation, so the encrypted string goes in unescaped and must contain no
        // quote or backslash characters to stay valid JSON.
        val jsonData = "{\"encryptedData\":\"" + encryptedData + "\"}"

        val requestBody: RequestBody =
            jsonData.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        var request: Request = Request.Builder().header(
            "Content-Type", "application/json"
        ).url(url).post(requestBody) .build()

        // prefer the shared client, fall back to the engine's own
        val response =
            (CallNumManager.getInstance().getHttpClient() ?: engine.getHttpClient(3000)).newCall(
                request
            ).execute()

        // Each NetCoreException here passes 4 first and the HTTP status second.
        val responseBody = response.body
            ?: throw NetCoreException(
                4,
                response.code,
                "response.body() is null!"
            )

        val loextResponse = responseBody.string()
        if (TextUtils.isEmpty(loextResponse)) {
            throw NetCoreException(
                4,
                response.code,
                "responseBody.string() is null!"
            )
        }
        // Invalid JSON throws JSONException here rather than NetCoreException.
        val jsonObject = JSONObject(loextResponse)

        val code = jsonObject.optString("code")
        if (!TextUtils.equals(code, "200")) {
            // This endpoint's error text sits under "message", not "msg".
            val msg = jsonObject.optString("message")
            // The body code is ignored here: a reply with code "401" over HTTP 200 is reported as
            // 200.
            throw NetCoreException(4, response.code, msg)
        }
        // An absent data field returns "".
        return jsonObject.optString("data", "")
    }
}
