/*
 * Fetches a store's daily check images by chaining three JSON requests. A host on the given port
 * returns the shop id, a trace service lists that shop's check file ids, and a second trace call
 * turns the joined ids into image strings. requestApi walks the hosts in order, trying port 8080
 * and then 8081 on each. It returns the first success as one PosRecord. Only NetCoreException
 * moves it on to the next attempt.
 */
package app.pos.qdm

import app.pos.PosManager
import app.util.Logger
import com.dorsazo.data.PosRecord
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class QdmTrackApi(hosts: List<String>) : ApiRequest("get-qdm-data") {
  private val hosts = ArrayList<String>(hosts)

  @Serializable
  @SerialName("com.dorsazo.pos.qdm.QdmTrackApi.QdmShop")
  private data class QdmShop(val sapShopId: String = "")

  @Serializable
  @SerialName("com.dorsazo.pos.qdm.QdmTrackApi.Rows")
  private data class Rows(val checkFileIds: String = "")

  @Serializable
  @SerialName("com.dorsazo.pos.qdm.QdmTrackApi.Data")
  private data class Data(val rows: List<Rows> = emptyList())

  private fun loadRecords(client: OkHttpClient, host: String, port: Int): List<PosRecord> {
    val shop = QdmApi.fetchJson(client, "http://$host:$port/api/gettraceurl", QdmShop.serializer()) as QdmShop

    val data = QdmApi.fetchJson(client, "https://trace.store.example/NodeTrace/pubCheckReport.do?action=getDailyChecks&&storeCode=${shop.sapShopId}", Data.serializer()) as Data

    val sbs = StringBuilder()
    for (row in data.rows) {
      for (id in row.checkFileIds.split(",")) {
        // split yields empty pieces for input such as "a,,b" or an empty checkFileIds, and these
        // are skipped.
        if (id.isEmpty()) continue
        sbs.append(id)
        sbs.append(",")
      }
    }
    // With no ids the image request is never made; otherwise the trailing comma is dropped, so
    // "a,b," becomes "a,b".
    if (sbs.isEmpty()) return emptyList()
    sbs.deleteCharAt(sbs.length-1)
    val images = QdmApi.fetchJson(client, "https://trace.store.example/NodeTrace/sambaFile.do?action=showOssImageByIds&&ids=$sbs", ListSerializer(String.serializer())) as List<String>

    // The images are re-encoded as a JSON array and embedded with the shop id in a single record
    // with id "0".
    val s = Json.Default.encodeToString(ListSerializer(String.serializer()), images)
    return listOf(PosRecord("0", """{"images":$s, "shop":"${shop.sapShopId}"}"""))
  }

  override fun requestApi(engine: NetCore): List<PosRecord?>? {
    val client = PosManager.getInstance().getHttpClient()
    Logger.debug("pos", "qdm~ try $hosts")
    var lastError: NetCoreException? = null
    for (host in hosts) {
      // each host is tried on port 8080 first, then on 8081
      Logger.debug("pos", "qdm~ try $host:8080")
      try {
        return loadRecords(client!!, host, 8080)
      } catch (e: NetCoreException){
        Logger.debug("pos", "qdm~ try $host:8081")
        try {
          return loadRecords(client!!, host, 8081)
        } catch (e: NetCoreException) {
          lastError = e
        }
      }
    }
    // When every attempt fails, the last port-8081 error is rethrown; null comes back only for an
    // empty host list.
    if (lastError != null) throw lastError
    return null
  }
}
