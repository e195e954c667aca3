/*
 * Collects a store's active, promotion and reduce-cost SKU lists from a host's HTTP API and
 * converts each item into a POS record keyed by its sku code. requestApi tries each host on port
 * 8080 and then on 8081 through fetchFromHost. fetchFromHost makes up to three fetchProducts calls
 * in sequence, and each of them goes through fetchJson. fetchJson checks the HTTP status and the
 * envelope code, then decodes the data field. Failures travel as NetCoreException, whose type
 * separates transport, HTTP and envelope errors.
 */
package app.pos.qdm

import app.json.optInt
import app.json.optString
import app.json.shared
import app.pos.PosManager
import app.screen.ScreenClient2
import app.util.Logger
import com.dorsazo.data.PosRecord
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import java.io.IOException
import java.text.DecimalFormat
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class QdmApi(hosts: List<String>) : ApiRequest("get-qdm-data") {
    private val hosts: List<String> = ArrayList<String>(hosts)

    private fun fetchFromHost(client: OkHttpClient, host: String, port: Int) : QdmResult {
        // A failure here propagates, so requestApi moves on to the next port or host.
        val products = fetchProducts(client, "http://$host:$port/api/getactiveskus")
        val promotion = try {
            // Shops whose screen shop name contains 香港 use the selected-promotion endpoint. A
            // missing screen info or shop name falls through to the general endpoint.
            if (ScreenClient2.getInstance().getScreenInfo()?.shopName?.contains("香港") == true) {
                fetchProducts(client, "http://$host:$port/api/getselectedpromotionskus")
            } else {
                fetchProducts(client, "http://$host:$port/api/getpromotionskus")
            }
        } catch (e: NetCoreException) {
            // API error with code -1: no promotion data available
            if (e.type == 6 && e.code == -1) {
                listOf<PosRecord>()
            } else {
                // Any other promotion error fails the whole attempt on this host and port, even
                // though the products were already fetched.
                throw e
            }
        }
        val reducecost = try {
            fetchProducts(client, "http://$host:$port/api/getreducecostskus")
        } catch (e: NetCoreException) {
            // Reduce-cost data is optional: every NetCoreException, whatever its type or code,
            // yields an empty list.
            listOf<PosRecord>()
        }
        return QdmResult(products, promotion, reducecost)
    }

    private fun fetchProducts(client: OkHttpClient, url: String) : List<PosRecord> {
        val nf = DecimalFormat("0.00")
        val qdmData = fetchJson(client, url, ListSerializer(QdmProduct.serializer())) as List<QdmProduct>
        val data = ArrayList<PosRecord>(qdmData.size)
        qdmData.forEach {
            val prod = JSONObject()
            // prod_id takes the small-category id, so products in the same category share a
            // prod_id.
            prod.putOpt("prod_id", it.categoryid)
            prod.putOpt("prod_name", it.skuname)
            // A kg price is halved to give a per-斤 price, so an originalprice of 12.0 is stored as
            // "6.00".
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
     * Only the last NetCoreException is kept, and it is rethrown after every host and port has
     * failed. An empty host list returns null.
     */
    override fun requestApi(engine: NetCore) : QdmResult? {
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

    companion object {
        data class QdmResult (
            val products : List<PosRecord>,
            val promotion : List<PosRecord>,
            val reducecost: List<PosRecord>,
        )

        @Serializable
        data class QdmProduct (
            // 小分类ID
            val categoryid: String = "",
            // 原价
            val originalprice: Double = 0.0,
            // 促销价
            val promotionprice: Double = 0.0,
            // 商品编号
            val skucode: String = "",
            // 是否只允许会员购买
            val onlymember: String = "",
            // 售卖单位 kg：斤
            val saleunit: String = "",
            // 商品名称
            val skuname: String = "",
            // 限制促销
            val description: String = "",
        )

        fun fetchJson(okHttp: OkHttpClient, url: String, parser: KSerializer<*>) : Any? {
            val respData = try {
                val resp = okHttp.newCall(Request.Builder().get().url(url).build()).execute()
                val httpcode = resp.code
                // Any status other than 200 becomes a type 4 error carrying the HTTP code. The
                // response is closed before the error is thrown.
                if (httpcode != 200) {
                    resp.close()
                    throw NetCoreException(4, httpcode)
                }
                val body = resp.body ?: throw NetCoreException(6, 0, "response body is empty!")
                body.string()
            } catch (e: IOException) {
                // NetCoreException is itself an IOException, so the ones thrown above pass through
                // unchanged. Other I/O failures are wrapped as type 2, code 25.
                if (e is NetCoreException) {
                    throw e
                } else {
                    throw NetCoreException(2, 25, e.message ?: "", e, "")
                }
            }

            /**
             * The body must be a JSON object; any other top-level value fails this cast.
             */
            val parseResult = Json.shared().parseToJsonElement(respData) as JsonObject
            val code = parseResult.optInt("code")
            /**
             * A nonzero envelope code becomes a type 6 error with that code and the server's
             * message. fetchFromHost checks for code -1 on the promotion call.
             */
            if (code != 0) {
                throw NetCoreException(6, code, parseResult.optString("message"))
            }

            val payload = parseResult["data"] ?: throw NetCoreException(6, code, "no data found")
            /**
             * The data element is decoded with the caller's serializer, so the returned type
             * depends on that serializer and callers must cast it.
             */
            return Json.shared().decodeFromJsonElement(parser, payload)
        }
    }
}
