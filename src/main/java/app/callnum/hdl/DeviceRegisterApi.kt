/*
 * Builds a device-registration request from the device name and store code, serializes it with
 * Gson, encrypts the whole JSON with Encryptor and wraps the result in an {"encryptedData": ...}
 * envelope. It then sends this synchronously with an HTTP client taken from the NetCore engine.
 * The reply is read as JSON: its "data" string is returned, and a missing or empty body or a code
 * other than "200" becomes a NetCoreException.
 */
package app.callnum.hdl

import android.text.TextUtils
import android.util.Log
import app.crypto.Encryptor
import app.socket.MediaType2
import app.socket.RequestBody2
import com.google.gson.Gson
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.pos.schedule.model.bean.DeviceRegisterRequest
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class DeviceRegisterApi(private val deviceName: String, private val storeCode: String) :
    ApiRequest("LoginApi_method") {

    private val gson = Gson()

    private val registerUrl = "https://heatmap-backend.example:8080/api/device/register"

    @Throws(IOException::class, JSONException::class)
    override fun requestApi(engine: NetCore): String {
        val requestObj = DeviceRegisterRequest(deviceName, storeCode)

        // --- 对整个 DeviceRegisterRequest(bean) 进行加密和发送 ---
        val jsonOfBean = gson.toJson(requestObj)

        // 2. 加密整个 JSON 字符串
        val encryptedData = Encryptor.encrypt(jsonOfBean)
        Log.d("LoginApi", "encryptedData json:$jsonOfBean,size:${encryptedData.length}")

        // 3. 将加密结果包装在新的 JSON 中发送
        val finalJson = """{"encryptedData":"$encryptedData"}"""

        // finalJson is built by string interpolation, so it is valid JSON only while encryptedData
        // contains no quote or backslash characters.
        val body = RequestBody2.create(
            MediaType2.parse("application/json; charset=utf-8"),
            finalJson
        )

        val httpClient = engine.getHttpClient(5_000L)

        val request = Request.Builder()
            .a("Content-Type", "application/json")
            .url(registerUrl)
            .h(body)
            .build()

        val response = httpClient.newCall(request).execute()

        // A null body and an empty body string both throw code 4 together with the HTTP status.
        // string() consumes the body, so it is read exactly once.
        val responseBody = response.body
            ?: throw NetCoreException(4, response.code, "response.body() is null!")
        val responseBodyString = responseBody.string()

        if (TextUtils.isEmpty(responseBodyString)) {
            throw NetCoreException(4, response.code, "responseBody.string() is null!")
        }

        val jsonObject = JSONObject(responseBodyString)
        // optString turns a missing "code" into "" and a numeric 200 into "200". So
        // {"code":200,"data":"abc"} returns "abc", while {"code":500,"message":"x"} throws with
        // message "x".
        if (!TextUtils.equals(jsonObject.optString("code"), "200")) {
            val message = jsonObject.optString("message")
            throw NetCoreException(4, response.code, message)
        }

        return jsonObject.optString("data", "")
    }
}
