/*
 * Looks up a table QR code address for each device that has a table property by POSTing its table
 * number to a shop service at the given host and port. The requests run one after another through
 * the engine's OkHttp client, and the first failure ends the whole call with a NetCoreException,
 * so no partial map is returned.
 */
package com.dorsazo.iot

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiGetTableQrCodes(
    private val mHostAndPort: String, private val mDevices: List<IotGateway.IotDevice>
) : ApiRequest(
    "get-qrs"
) {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json;charset=utf-8".toMediaType()
    }

    private fun makeError(message: String): NetCoreException = NetCoreException(6, 8, message)

    /**
     * Returns the message field of the JSON reply; a non-200 status, a missing body, unparsable
     * JSON or an empty message each end as a NetCoreException.
     */
    private fun fetchTableQr(client: OkHttpClient, url: String, tableNo: String): String {
        val body = JSONObject().put("tableNo", tableNo).toString().toRequestBody(JSON_MEDIA_TYPE)
        val rsp = client.newCall(
            Request.Builder().url(url).post(body).build()
        ).execute()
        if (rsp.code != 200) throw makeError("wrong http code[${rsp.code}]")
        val jsonBody = rsp.body ?: throw makeError("empty http body!")
        try {
            val json = JSONObject(jsonBody.string())
            val adr = json.optString("message")
            if (adr.isEmpty()) throw makeError("No qr!")
            return adr
        } catch (err: Throwable) {
            // This also catches the No qr! error thrown above and rewraps it with the same
            // message.
            throw makeError(err.message ?: "wrong json format")
        }
    }

    override fun requestApi(engine: NetCore): Map<String, String> {
        val result = HashMap<String, String>()
        val client = engine.getHttpClient()
        // A host listed in -Dnetcore.loopback.hosts is reached at 127.0.0.1 (OkHttp asks no Dns for an IP literal).
        val host = mHostAndPort.substringBefore(':')
        val hostAndPort = if (host in System.getProperty("netcore.loopback.hosts", "").split(',')) "127.0.0.1" + mHostAndPort.removePrefix(host) else mHostAndPort
        val url = "http://$hostAndPort/shop/touchScreen/tableQrCodeAdress"
        for (dev in mDevices) {
            // Results are keyed by mac, so a later device with the same mac overwrites the earlier
            // one.
            val tableNo = dev.getProp("table") ?: continue
            result[dev.mac] = fetchTableQr(client, url, tableNo)
        }
        return result
    }
}
