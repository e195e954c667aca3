/*
 * Caches point-of-sale data (products, promotions, reduce-cost records and tracks) fetched from up
 * to three configured URLs plus LAN hosts found by DNS-SD discovery, and serves copies of it
 * through queryData. Config changes and newly resolved hosts cancel and restart the pos and track
 * requests. Each pos request also starts a second, independent product request with the same URL
 * list. Both responses are merged into allProducts under the object lock, persisted and announced.
 * Polling continues through handler retries (30 s for pos data, 10 min for tracks) and a 120 s
 * timeout task armed by resetPosRequest.
 */
package app.pos.qdm

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import app.callnumber.CallNumberKeys
import app.im.ImClient
import app.pos.PosManager
import app.pos.PosModule
import app.report.EventReporter
import nsd.DiscoveryListenerAdapter
import app.time.TimeUtils
import app.util.Logger
import app.util.NetworkMonitor
import com.dorsazo.data.PosRecord
import com.dorsazo.data.Status
import apirequest.ResultCallback
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class PosDiscoveryCache
    : PosModule("qdm", 1, "qdm_storage") {
    companion object {
        private const val TAG = "pos"

        private const val POS_QUERY_PRODUCT_GAP = 30000L
        /**
         * Delay before retryPosRequest is posted again, used after every pos response and after a
         * timeout: 30000 ms = 30 s.
         */
        private const val POS_RETRY_GAP = 30000L
        /**
         * Delay between track polls: 600000 ms = 10 minutes.
         */
        private const val POS_QUERY_TRACK_GAP = 600000L
    }

    // A non-null request field means that call is in flight; the matching start method returns
    // early, so at most one of each kind runs.
    private var posRequest: CancelableTask? = null
    private var timeoutTask: CancelableTask? = null
    private var productRequest: CancelableTask? = null
    private var trackRequest: CancelableTask? = null
    // Last code passed to reportError; a code equal to it is not reported again.
    private var lastErrorCode: String? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    // Configured URLs in config-key order, without empties or duplicates.
    private val discoveryUrls = ArrayList<String>()
    // Bare IP strings of resolved services; the set lets addHost skip hosts it already knows.
    private val discoveredHosts = HashSet<String>()
    // allProducts is always rebuilt as primaryProducts followed by secondaryProducts, so either
    // response can replace its own part without losing the other's.
    private val allProducts = ArrayList<PosRecord>()
    private val primaryProducts = ArrayList<PosRecord>()
    private val secondaryProducts = ArrayList<PosRecord>()
    private val reduceCosts = ArrayList<PosRecord>()
    private val promotions = ArrayList<PosRecord>()
    private val tracks = ArrayList<PosRecord>()
    // Kept as fields so handler.removeCallbacks can cancel the same Runnable instance that
    // postDelayed queued.
    private val retryPosRequest: Runnable = Runnable { startPosRequest() }
    private val retryTrackRequest: Runnable = Runnable { startTrackRequest() }

    private val productStorage = getTable("product")
    private val promotionStorage = getTable("promotion")
    private val reduceCostStorage = getTable("reducecost")
    private val traceStorage = getTable("trace")
    // -1 until the first response arrives; dumpExtra formats these relative to the current uptime.
    private var lastProductQueryTime: Long = -1L
    private var lastTrackQueryTime: Long = -1L

    // When the network returns, only the pos request is restarted, with a fresh timeout; the track
    // request keeps its own 10-minute schedule.
    private val networkListener = NetworkMonitor.NetworkListener { networkAvailable, type, subType ->
        if (networkAvailable) {
            resetPosRequest()
            updateStatus(Status.ok())
        } else {
            updateStatus(Status.error("no-network"))
        }
    }

    private val nsdManager: NsdManager =
            App.requireContext().getSystemService(Context.NSD_SERVICE) as NsdManager


    // Does nothing while a listener is registered; stopDiscovery clears the field, so a later
    // connect failure can register discovery again.
    private fun startServiceDiscovery() {
        if (discoveryListener != null) {
            return
        }
        val listener = object : DiscoveryListenerAdapter {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                var serviceName = serviceInfo.serviceName
                if (TextUtils.isEmpty(serviceName)) {
                    return
                }
                // Services whose name lacks this marker are ignored and never resolved.
                if (!serviceName.contains("Dorsazo-Pos")) {
                    return
                }
                // A new resolve listener is created for each found service.
                nsdManager.resolveService(serviceInfo, createResolveListener())
            }
        }
        discoveryListener = listener
        nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private fun createResolveListener(): NsdManager.ResolveListener {
        return object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "onResolveFailed: error=$errorCode, serviceName=${serviceInfo.serviceName}")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // A resolved service without a host address is dropped.
                val inetAddress = serviceInfo.host ?: return
                val ipAddress = inetAddress.hostAddress!!
                // The advertised port is not used; the port is fixed at 8080.
                val port = 8080
                val hostPort = HostPort(ipAddress, port)
                // addHost runs on App.mainTask, so discoveredHosts and the request restarts are
                // touched there and not on the resolver callback.
                App.mainTask.post(object : CancelableTask() {
                    override fun run() {
                        addHost(hostPort)
                    }
                })
            }
        }
    }

    private class HostPort(@JvmField val ip: String, @JvmField val port: Int)

    // Only a new IP restarts the requests; resolving the same host again does not cancel requests
    // already in flight. The port is dropped, so the IP string itself is appended to the request
    // URL list.
    private fun addHost(hostPort: HostPort) {
        if (discoveredHosts.contains(hostPort.ip)) {
            return
        }
        discoveredHosts.add(hostPort.ip)
        resetPosRequest()
        resetTrackRequest()
    }

    // Stored promotions and products are only counted in the log; only stored traces are loaded
    // into memory. If the config has no URLs, onConfigUpdated sees no change from the empty list
    // and starts no request or discovery.
    override fun onStart(config: JSONObject) {
        promotionStorage.queryRecords { records ->
            Logger.debugFormat(TAG, "%s~ init read %d promotions", id.name, records.size)
        }
        productStorage.queryRecords { records ->
            Logger.debugFormat(TAG, "%s~ init read %d products", id.name, records.size)
        }
        traceStorage.queryRecords { records ->
            Logger.debugFormat(TAG, "%s~ init read %d traces", id.name, records.size)
            tracks.clear()
            tracks.addAll(records!!)
        }
        NetworkMonitor.getInstance().addListener(networkListener)
        Logger.debugFormat(TAG, "%s~ startup", id.name)
        onConfigUpdated(config)
    }

    // Clearing discoveryUrls and discoveredHosts makes the next onConfigUpdated treat a non-empty
    // config as changed and restart everything; the cached record lists are kept.
    override fun onStop() {
        posRequest?.cancel()
        posRequest = null
        productRequest?.cancel()
        productRequest = null
        trackRequest?.cancel()
        trackRequest = null
        timeoutTask?.cancel()
        timeoutTask = null
        handler.removeCallbacks(retryPosRequest)
        handler.removeCallbacks(retryTrackRequest)
        NetworkMonitor.getInstance().removeListener(networkListener)

        stopDiscovery()
        discoveryUrls.clear()

        discoveredHosts.clear()
    }

    // Collects up to three URLs in key order, skipping empty values and repeats; optString gives
    // "" for a missing key. Example: qdm_url="a", qdm_url_1="a", qdm_url_2="b" gives [a, b].
    override fun onConfigUpdated(config: JSONObject) {
        val newDiscoveryUrls = ArrayList<String>()
        var addr = config.optString("qdm_url")
        if (!TextUtils.isEmpty(addr) && !newDiscoveryUrls.contains(addr)) {
            newDiscoveryUrls.add(addr)
        }
        addr = config.optString("qdm_url_1")
        if (!TextUtils.isEmpty(addr) && !newDiscoveryUrls.contains(addr)) {
            newDiscoveryUrls.add(addr)
        }
        addr = config.optString("qdm_url_2")
        if (!TextUtils.isEmpty(addr) && !newDiscoveryUrls.contains(addr)) {
            newDiscoveryUrls.add(addr)
        }

        // The comparison ignores order, so [a, b] against [b, a] counts as unchanged and nothing
        // restarts.
        if (discoveryUrls.size == newDiscoveryUrls.size && discoveryUrls.containsAll(newDiscoveryUrls)) {
            return
        }
        discoveryUrls.clear()
        discoveryUrls.addAll(newDiscoveryUrls)
        resetPosRequest()
        resetTrackRequest()
        startServiceDiscovery()
    }

    // type is a comma-separated list. A missing or empty value returns all four categories, and
    // unknown names are skipped. For example, "track,foo" returns a map holding only "track".
    // Copies are taken under the lock, so callers get snapshots that later merges do not alter.
    override fun queryData(request: Uri): HashMap<String, ArrayList<PosRecord>?> {
        val type = request.getQueryParameter("type")
        val records = HashMap<String, ArrayList<PosRecord>?>()
        if (TextUtils.isEmpty(type)) {
            synchronized(this) {
                records["product"] = ArrayList(allProducts)
                records["promotion"] = ArrayList(promotions)
                records["track"] = ArrayList(tracks)
                records["reducecost"] = ArrayList(reduceCosts)
            }
        } else {
            synchronized(this) {
                for (value in type!!.split(Regex(","))) {
                    when (value) {
                        "product" -> records[value] = ArrayList(allProducts)
                        "promotion" -> records[value] = ArrayList(promotions)
                        "track" -> records[value] = ArrayList(tracks)
                        "reducecost" -> records[value] = ArrayList(reduceCosts)
                        else -> {
                        }
                    }
                }
            }
        }
        return records
    }

    // No-op when discovery is not running.
    private fun stopDiscovery() {
        val listener = discoveryListener ?: return
        nsdManager.stopServiceDiscovery(listener)
        discoveryListener = null
    }

    /**
     * 查询商品、促销信息
     */
    private fun startPosRequest() {
        if (posRequest != null) {
            return
        }
        handler.removeCallbacks(retryPosRequest)
        // Configured URLs come first, then discovered IPs; the same snapshot is later handed to
        // startProductRequest.
        val urls = ArrayList(discoveryUrls)
        urls.addAll(discoveredHosts)
        posRequest = QdmApi(urls).makeRequest(ResultCallback<QdmApi.Companion.QdmResult, NetCoreException> { result, exc ->
            lastProductQueryTime = SystemClock.uptimeMillis()
            posRequest = null
            handler.postDelayed(retryPosRequest, POS_RETRY_GAP)

            timeoutTask?.cancel()
            timeoutTask = null
            // On failure, discovery is started again (a no-op if it is still running) so that a
            // LAN host may be found.
            if (exc != null || result == null) {
                updateStatus(Status.error(exc))
                reportError("error_connect_failed", exc?.toString() ?: "")
                startServiceDiscovery()
            } else {
                synchronized(this@PosDiscoveryCache) {
                    // Products are rebuilt only when the response holds a record absent from
                    // allProducts; a response whose records are all already present, including an
                    // empty one, leaves the list as it is.
                    if (!allProducts.containsAll(result.products)) {
                        primaryProducts.clear()
                        primaryProducts.addAll(result.products)
                        Logger.errorFormat(TAG, "%s~ Got new products: %d", id.name, primaryProducts.size)
                        allProducts.clear()
                        allProducts.addAll(primaryProducts)
                        allProducts.addAll(secondaryProducts)
                        productStorage.saveRecords(allProducts)
                        notifyDataChanged(productStorage.category)
                    }
                    // Promotions and reduce-costs use list equality, which is order-sensitive; the
                    // same records in a new order still count as a change.
                    if (promotions != result.promotion) {
                        promotions.clear()
                        promotions.addAll(result.promotion)
                        Logger.errorFormat(TAG, "%s~ Got new promotion: %d", id.name, result.promotion.size)
                        promotionStorage.saveRecords(result.promotion)
                        notifyDataChanged(promotionStorage.category)
                    }
                    if (reduceCosts != result.reducecost) {
                        reduceCosts.clear()
                        reduceCosts.addAll(result.reducecost)
                        Logger.errorFormat(TAG, "%s~ Got new reducecost: %d", id.name, result.reducecost.size)
                        reduceCostStorage.saveRecords(result.reducecost)
                        notifyDataChanged(reduceCostStorage.category)
                    }
                    // Success is judged on the merged cache, not on this response alone. Once
                    // products or promotions exist, discovery stops.
                    if (allProducts.isNotEmpty() || promotions.isNotEmpty()) {
                        updateStatus(Status.ok())
                        reportError("get_data_success", "")
                        stopDiscovery()
                    } else {
                        updateStatus(Status.error("Empty response"))
                        reportError("error_data_empty", "Empty")
                    }
                }
            }
        }, PosManager.getInstance().taskQueue, ApiRequest.NO_RETRY)
        // Runs alongside the pos request with the same URLs; it schedules no retry of its own and
        // is started again only when startPosRequest runs.
        startProductRequest(urls)
    }

    // Replaces any pending timeout with a new 120000 ms (2 min) one, then cancels and restarts the
    // pos request.
    private fun resetPosRequest() {
        if (timeoutTask != null) {
            timeoutTask!!.cancel()
        }
        timeoutTask = App.apiTask.postDelayed(Func0Task(::queryPosDataTimeout), 120000L)
        posRequest?.cancel()
        posRequest = null
        startPosRequest()
    }

    // Reports empty data, drops the in-flight request and queues the normal 30 s retry.
    private fun queryPosDataTimeout() {
        updateStatus(Status.error("Empty response"))
        reportError("error_data_empty", "Empty")
        posRequest?.cancel()
        posRequest = null
        handler.removeCallbacks(retryPosRequest)
        handler.postDelayed(retryPosRequest, POS_RETRY_GAP)
    }

    /**
     * 查询商品
     */
    private fun startProductRequest(urls: List<String>) {
        if (productRequest != null) {
            return
        }
        productRequest = FruitQdmApi(urls).makeRequest(ResultCallback<QdmApi.Companion.QdmResult, NetCoreException> { response, exc ->
            lastProductQueryTime = SystemClock.uptimeMillis()
            productRequest = null
            // Failures here are only reported; the module status is left to the pos request.
            if (exc != null || response == null) {
                reportError("error_connect_failed", exc?.toString() ?: "")
            } else {
                synchronized(this@PosDiscoveryCache) {
                    // Same subset rule as the pos callback; only secondaryProducts is replaced,
                    // and primaryProducts is kept in the rebuild.
                    if (!allProducts.containsAll(response.products)) {
                        secondaryProducts.clear()
                        secondaryProducts.addAll(response.products)
                        Logger.errorFormat(TAG, "%s~ Got new products: %d", id.name, secondaryProducts.size)
                        allProducts.clear()
                        allProducts.addAll(primaryProducts)
                        allProducts.addAll(secondaryProducts)
                        productStorage.saveRecords(allProducts)
                        Logger.warn("qdmFruit", allProducts.toString())

                        notifyDataChanged(productStorage.category)
                    }
                }
            }
        }, PosManager.getInstance().taskQueue, ApiRequest.NO_RETRY)
    }


    /**
     * 查询轨迹信息
     */
    private fun startTrackRequest() {
        if (trackRequest != null) {
            return
        }
        handler.removeCallbacks(retryTrackRequest)

        val urls = ArrayList(discoveryUrls)
        urls.addAll(discoveredHosts)
        trackRequest = QdmTrackApi(urls).makeRequest(ResultCallback<List<PosRecord>, NetCoreException> { result, exc ->
            lastTrackQueryTime = SystemClock.uptimeMillis()
            trackRequest = null
            // Reschedules every 10 minutes after each response, success or failure.
            handler.postDelayed(retryTrackRequest, POS_QUERY_TRACK_GAP)
            if (exc != null || result == null) {
                val msg = "queryTrackData error: $exc"
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.errorThrowable(TAG, null, msg)
                }
            } else {
                synchronized(this@PosDiscoveryCache) {
                    // Tracks are saved when the list differs, but no notifyDataChanged is sent for
                    // them.
                    if (tracks != result) {
                        Logger.errorFormat(TAG, "%s~ Got new tracks: %d", id.name, result.size)
                        tracks.clear()
                        tracks.addAll(result)
                        traceStorage.saveRecords(result)
                    }
                }
            }
        }, PosManager.getInstance().taskQueue)
    }

    private fun resetTrackRequest() {
        trackRequest?.cancel()
        trackRequest = null
        startTrackRequest()
    }

    // The "discovery urls" line prints discoveredHosts. The gaps print in seconds, for example
    // 600000 / 1000 = 600 for tracks.
    override fun dumpExtra(to: StringBuilder) {
        val now = SystemClock.uptimeMillis()
        to.append("\ndiscovery urls: ")
        to.append(discoveredHosts)
        to.append("\ngaps: product: ")
        to.append(POS_QUERY_PRODUCT_GAP / 1000)
        to.append("s(last: ")
        to.append(TimeUtils.format(lastProductQueryTime, now))
        to.append("), track: ")
        to.append(POS_QUERY_TRACK_GAP / 1000)
        to.append("s(last: ")
        to.append(TimeUtils.format(lastTrackQueryTime, now))
        to.append(")\ncurrent data:\n")
        to.append("=> promotion[" + promotions.size + " record]\n")
        to.append("=> product[" + allProducts.size + " record]\n")
        to.append("=> track[" + tracks.size + " record]\n")
        to.append("=> reducecost[" + reduceCosts.size + " record]\n")
    }

    // Only a change of code is reported. For example, repeated "error_connect_failed" failures
    // send one event until another code such as "get_data_success" is reported.
    private fun reportError(code: String, msg: String?) {
        if (code == lastErrorCode) {
            return
        }
        lastErrorCode = code
        EventReporter.getInstance().report(
                "qdm_bad",
                buildErrorJson(code, msg),
                4
        )
    }

    // The timestamp is in epoch seconds. With org.json, putting a null msg removes "error_msg"
    // from the object.
    private fun buildErrorJson(errorInfo: String, msg: String?): String {
        val json = JSONObject()
        try {
            json.put("timestamp", System.currentTimeMillis() / 1000)
            json.put("error_info", errorInfo)
            json.put("error_msg", msg)
            json.put("network_type", NetworkMonitor.getInstance().type)
            json.put("im_connected", ImClient.getInstance().getState() == 5)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Logger.error(CallNumberKeys.LOG_TAG, "upLoadErrorInfo:$json")
        return json.toString()
    }
}
