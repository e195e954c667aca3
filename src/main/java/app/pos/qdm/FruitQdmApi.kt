/*
 * Loads the fruit SKU list from a store host's HTTP API and turns each item into a POS record with
 * a fixed set of JSON field names. requestApi walks the hosts and, for each, tries fetchFromHost
 * on port 8080 and then on 8081. fetchFromHost calls fetchProducts, which uses the companion's
 * fetchJson to do the GET and unwrap the response envelope. The result reuses QdmApi's QdmResult
 * and QdmProduct types, with only the products list filled.
 */
package app.pos.qdm

import app.json.optInt
import app.json.optString
import app.json.shared
import app.pos.PosManager
import app.util.Logger
import com.dorsazo.data.PosRecord
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import java.io.IOException
import java.text.DecimalFormat
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class FruitQdmApi(hosts: List<String>) : ApiRequest("get-fruit-qdm-data") {
    /**
     * Copied into a new list so that later changes to the caller's list do not change which hosts
     * are tried.
     */
    private val hosts: List<String> = ArrayList<String>(hosts)

    private fun fetchFromHost(client: OkHttpClient, host: String, port: Int) : QdmApi.Companion.QdmResult {
        val matchedata=fetchProducts(client, "http://$host:$port/api/getfruitskus")
        Logger.debug("dev",matchedata.toString())
        val products = matchedata
        // The fruit endpoint supplies only products, so the promotion and reduce-cost lists are
        // always empty here.
        val promotion = emptyList<PosRecord>()
        val reducecost = emptyList<PosRecord>()
        return QdmApi.Companion.QdmResult(products, promotion, reducecost)
    }

    private fun fetchProducts(client: OkHttpClient, url: String) : List<PosRecord> {
        val nf = DecimalFormat("0.00")
        // The unchecked cast matches the ListSerializer passed in. Any NetCoreException from the
        // request or the envelope propagates to requestApi, which then tries the next port or
        // host.
        val qdmData = fetchJson(client, url, ListSerializer(QdmApi.Companion.QdmProduct.serializer())) as List<QdmApi.Companion.QdmProduct>
        val data = ArrayList<PosRecord>(qdmData.size)

        qdmData.forEach {
            val prod = JSONObject()
            // Every fruit record gets the same prod_id, while QdmApi uses each product's category
            // id.
            prod.putOpt("prod_id", "5555")
            prod.putOpt("prod_name", it.skuname)
            // A kg price is halved to give a price per 斤, so an originalprice of 12.0 becomes
            // "6.00". Other units keep their price and unit as given.
            if (it.saleunit == "kg") {
                prod.putOpt("origin_price", nf.format(it.originalprice/2.0))
                prod.putOpt("prod_price", nf.format(it.promotionprice/2.0))
                prod.putOpt("prod_unit", "斤")
            } else {
                prod.putOpt("origin_price", nf.format(it.originalprice))
                prod.putOpt("prod_price", nf.format(it.promotionprice))
                prod.putOpt("prod_unit", it.saleunit)
            }
            prod.putOpt("sku_code", it.skucode)
            prod.put("only_member", it.onlymember)
            prod.put("promotion_limit", it.description)
            data.add(PosRecord(it.skucode, prod))
        }


        return data
    }


    /**
     * Returns the result from the first host and port that answers without a NetCoreException.
     * Only the last failure is rethrown once all are tried, so null comes back only for an empty
     * host list. Other exception types, including the one from a null httpClient, escape at once
     * without trying further hosts.
     */
    override fun requestApi(engine: NetCore) : QdmApi.Companion.QdmResult? {
        val client = PosManager.getInstance().httpClient
        Logger.debug("pos", "qdm~ try $hosts")
        var fail: NetCoreException? = null
        hosts.forEach {
            Logger.debug("pos", "qdm~ try $it:8080")
            try {
                return fetchFromHost(client!!, it, 8080)
            } catch (e: NetCoreException) {
                Logger.debug("pos", "qdm~ try $it:8081")
                try {
                    return fetchFromHost(client!!, it, 8081)
                } catch (e: NetCoreException) {
                    fail = e
                }
            }
        }
        fail?.let { throw it }
        return null
    }

    companion object HttpJsonLoader {
        fun fetchJson(okHttp: OkHttpClient, url: String, parser: KSerializer<*>) : Any? {
            val respData = try {
                val resp = okHttp.newCall(Request.Builder().get().url(url).build()).execute()
                val httpcode = resp.code
                if (httpcode != 200) {
                    resp.close()
                    throw NetCoreException(4, httpcode)
                }
                val body = resp.body ?: throw NetCoreException(6, 0, "response body is empty!")
                body.string()
            } catch (e: IOException) {
                if (e is NetCoreException) {
                    throw e
                } else {
                    throw NetCoreException(2, 25, e.message ?: "", e, "")
                }
            }

            val parseResult = Json.shared().parseToJsonElement(respData) as JsonObject
            val code = parseResult.optInt("code")
            if (code != 0) {
                throw NetCoreException(6, code, parseResult.optString("message"))
            }

            val payload = parseResult["data"] ?: throw NetCoreException(6, code, "no data found")
            return Json.shared().decodeFromJsonElement(parser, payload)
        }
    }
}
