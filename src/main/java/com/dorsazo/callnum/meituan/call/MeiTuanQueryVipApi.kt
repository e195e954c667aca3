/*
 * Posts a batch of trade numbers as JSON to an HTTP endpoint on the master POS host and returns
 * the order VIP info from the reply as text. requestApi builds a signed URL from a seconds
 * timestamp, the request path and the body. It adds identifying headers from PropertiesBuilder and
 * turns HTTP, IO and payload failures into NetCoreException.
 */
package com.dorsazo.callnum.meituan.call

import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MeiTuanQueryVipApi(private val propertiesBuilder: PropertiesBuilder, private val appToken: String, private val tradeNos: List<String>) : ApiRequest("MeiTuanQueryVipApi_method") {

    companion object {
        // OKHTTP
        private const val HTTP_PATH = "/api/v1/order-index/query-order-vip"
        private const val HTTP_PORT = 3028

        // TAG
        private const val TAG = "MeiTuanQueryVipApi"
    }

    /**
     * Serializes the trade numbers as {"tradeNos":[...]} in list order; an empty list gives an
     * empty array.
     */
    private fun getBodyStr(): String {
        val jsonObject = JSONObject()
        val jsonArray = JSONArray()
        tradeNos.forEach {
            jsonArray.put(it)
        }
        jsonObject.put("tradeNos", jsonArray)
        return jsonObject.toString()
    }

    /**
     * Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
     */
    private fun getTimestamp() = System.currentTimeMillis() / 1000


    @Throws(NetCoreException::class)
    override fun requestApi(engine: NetCore): String? {
        // OKHTTP CLIENT
        val client = CallNumManager.getInstance().getHttpClient()
        // HTTP REQUEST URL
        val ip = propertiesBuilder.masterPosIp
        val timestamp = getTimestamp()
        // The same seconds value goes into the token parameter and into the signature. The
        // signature covers HTTP_PATH and the body text that is also sent below, so changing either
        // one without the other changes what is signed.
        val requestUrl = "http://$ip:${HTTP_PORT}${HTTP_PATH}" +
                "?token=$timestamp" +
                "&sign=${ThirdPartyPlatformManager.getInstance()
                    .genSign(timestamp.toString(), HTTP_PATH, getBodyStr())}"
        // 构造请求体
        val requestBody = getBodyStr().toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder().url(requestUrl)
                .header("appToken", appToken)
                .header("sn", propertiesBuilder.sn)
                .header("appCode", "${propertiesBuilder.appCode}")
                .header("merchantNo", propertiesBuilder.merchantNo)
                .post(requestBody).build()
        val response: Response
        try {
            // client is force-unwrapped, so a null client from CallNumManager throws before any
            // request is sent; only IOException is mapped through NetCore.
            response = client!!.newCall(request).execute()
            if (response.code != 200) {
                throw NetCoreException(4, response.code)
            }
        } catch (e: IOException) {
            throw NetCore.mapIoException(e)
        }
        // A reply without a body yields an empty string rather than an error.
        val responseBody = response.body ?: return ""

        val jsonStr = responseBody.string()
        val resObj = JSONObject(jsonStr)
        // A missing code field reads as 0 through optInt and so counts as success.
        if (resObj.optInt("code") != 0) {
            throw NetCoreException(4, response.code, jsonStr)
        }
        val dataObj = resObj.optJSONObject("data")
                ?: throw NetCoreException(4, response.code, jsonStr)
        // optString returns the orderVipInfos array as JSON text, or an empty string when the key
        // is absent.
        return dataObj.optString("orderVipInfos")
    }
}
