/*
 * Sends a price-change report as a JSON POST to the first lookup node named "GC" and returns the
 * response text. Failures are raised as NetCoreException when there is no such node, the HTTP
 * status is not 200, or the JSON "code" is not 200. I/O errors are converted through
 * NetCore.mapIoException.
 */
package com.dorsazo.callnum.pos2

import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Lookup
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ReportCheckPriceApi(val body: String) : ApiRequest("ReportCheckPriceApi_method") {

    override fun requestApi(engine: NetCore): String {
        val client = CallNumManager.getInstance().getHttpClient()
        val nodes = mutableListOf<Lookup.Node>().apply {
            // Only nodes named "GC" are kept, and the first of them supplies the base URL.
            engine.getLookup(5000L).nodes.filter { it.name == "GC" }.let { addAll(it) }
        }
        if (nodes.isEmpty()) {
            throw NetCoreException(4, 5)
        }

        val url = nodes[0].baseUrl + "/api/prm/goods/price_change_record/report"
        val json_type = "application/json".toMediaTypeOrNull()
        val reqBody = body.toRequestBody(json_type)
        val request = Request.Builder()
                .url(url)
                .post(reqBody)
                .build()
        val response: Response
        try {
            response = client!!.newCall(request).execute()
            if (response.code != 200) {
                throw NetCoreException(4, response.code)
            }
        } catch (e: IOException) {
            throw NetCore.mapIoException(e)
        }
        // A missing body returns an empty string without checking the code.
        var content = response.body?.string() ?: return ""
        val rootJSONObject = JSONObject(content)
        // optInt gives 0 when "code" is absent, so such a response is treated as a failure.
        val code = rootJSONObject.optInt("code")
        if (code != 200) {
            throw NetCoreException(4, response.code, content)
        }
        return content
    }
}
