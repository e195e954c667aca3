/*
 * Keeps a product price list in step with two remote files, one of prices and one of sold-out
 * items, and publishes the prices valid at the current moment. onStartup posts readSnapshot to the
 * database task, and handleInit adopts the stored snapshot and then starts two loops. In the
 * first, recheckPrice, updatePrice and handleCheck poll both files on the API task every updateGap
 * seconds. In the second, recalculatePrice reschedules itself at each point where the set of
 * in-range prices changes. Downloaded files are persisted with short histories and parsed by
 * toCalProducts into rawProducts, and currentPrices is the slice in force now, published through
 * notifyPriceChanged. IM messages, clock changes and the shell command can trigger either loop
 * early, and onTeardown cancels them.
 */
package com.dorsazo.callnum.starbucks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.Func4Task
import app.range.RangeCalculator
import app.range.RangeItem
import app.range.RangeValues
import app.range.TimeRange
import app.util.Logger
import app.im.ImClient
import app.im.ImMessageListener
import app.screen.ScreenClient2
import app.httpcache.StarbucksContentProvider
import app.dorsazo.client.KeyValueStore
import cache.CacheCodec
import app.network.NetworkUtils2.formatTime
import com.smart.oksocket.core.json
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.core.EmptyExtraInfo
import com.dorsazo.callnum.core.ExtraInfo
import com.dorsazo.callnum.core.JsonConfig
import com.dorsazo.callnum.core.Price
import com.dorsazo.callnum.core.Product
import com.dorsazo.shell.RemoteShell
import com.dorsazo.shell.ShellCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

typealias DefaultCallnum = StarbucksCallnum

/**
 * The last constructor argument is the same config section name that loadPriceConfig reads.
 */
class StarbucksCallnum : CallnumModule("starbucks", "bigsmall", 1, "dmb_store_price") {
    companion object {
        private const val TAG = "StarbucksCallnum"

        private const val KEY_PRICE_INFO = "starbucks_price_info2"
        private const val KEY_SOLDOUT_INFO = "starbucks_soldout_info2"
        private const val KEY_PRICE_HISTORY = "starbucks_price_history2"
        private const val KEY_SOLDOUT_HISTORY = "starbucks_soldout_history2"

        private val LEGACY_KEYS = arrayOf(
            "starbucks_price_info",
            "starbucks_soldout_info",
            "starbucks_price_history",
            "starbucks_soldout_history",
        )

        /**
         * Example: an env token "abc-x--01" yields "abc-x", "abc-x-01" also yields "abc-x", and
         * "abc" yields itself; the result is null while no screen info is available.
         */
        fun getEnvPrefix(): String? {
            val screenInfo = ScreenClient2.getInstance().getScreenInfo() ?: return null
            val token = screenInfo.envToken
            val index1 = token.indexOf("--")
            if (index1 != -1) {
                return token.substring(0, index1)
            }

            var index2 = token.lastIndexOf('-')
            return if (index2 == -1) {
                token
            } else {
                token.substring(0, index2)
            }
        }

        /**
         * Lives in the companion, so the last published array is shared by every instance and can
         * be read without one; it stays null until the first notifyPriceChanged.
         */
        private var cachedPriceJson: JSONArray? = null

        val priceJson: JSONArray?
            get() = cachedPriceJson
    }

    private val storage = KeyValueStore.getInstance()
    /**
     * Both configs stay at the never-valid default until handleInit loads them, so recheckPrice
     * rejects any request made before that.
     */
    private var priceConfig = Config.getDefault()
    private var soldoutConfig = Config.getDefault()

    /**
     * The records currently adopted; recordPriceChange and applySoldout compare new records
     * against them by equality, and recheckPrice passes them by value into each updatePrice run.
     */
    private var priceInfo = FileInfo.EMPTY
    private var soldoutInfo = FileInfo.EMPTY

    /**
     * Pending snapshot read; while it is non-null, a second onStartup returns early, until
     * handleInit clears it.
     */
    private var startupTask: CancelableTask? = null

    /**
     * Next self-scheduled recalculatePrice at a price boundary.
     */
    private var priceCheckTask: CancelableTask? = null

    /**
     * Next poll; recheckPrice cancels it before posting a new one, so at most one poll posted from
     * there is pending.
     */
    private var recheckTask: CancelableTask? = null

    /**
     * Set by recheckPrice only when a callback is given, and answered once by handleCheck, where
     * null means success.
     */
    private var pendingCallback: FailureCallback? = null

    private var imListener: ImMessageListener? = null

    /**
     * Readable time of the next boundary for status output; "non" when there is none.
     */
    private var nextCheckTime = "non"

    private val priceCalculator = RangeCalculator()
    /**
     * Every price entry parsed from the adopted files, across all time windows.
     */
    private val rawProducts = ArrayList<CalProduct>()
    /**
     * The subset of rawProducts in force now, as last published.
     */
    private val currentPrices = ArrayList<CalProduct>()

    private val priceHistory = ArrayList<FileInfo>()
    private val soldoutHistory = ArrayList<FileInfo>()
    private val reporter = StarbucksSession.getInstance()

    init {
        // Each instance registers its own DebugCommand with the shell.
        RemoteShell.getInstance().addHandler(DebugCommand())
    }

    private class PriceSnapshot(
        val priceInfo: FileInfo,
        val soldoutInfo: FileInfo,
        val priceHistory: List<FileInfo>,
        val soldoutHistory: List<FileInfo>,
        val products: List<CalProduct>,
    )

    /**
     * Runs on the database task. Old-format keys are deleted first, and each missing key falls
     * back to EMPTY or an empty list, so a first run yields an empty snapshot rather than an
     * error.
     */
    private fun readSnapshot(): PriceSnapshot {
        storage.remove(*LEGACY_KEYS)
        val priceInfo = storage.get(KEY_PRICE_INFO, FileInfo.serializer()) ?: FileInfo.EMPTY
        val soldoutInfo = storage.get(KEY_SOLDOUT_INFO, FileInfo.serializer()) ?: FileInfo.EMPTY
        val priceHistory = storage.get(KEY_PRICE_HISTORY, ListSerializer(FileInfo.serializer())) ?: emptyList()
        val soldoutHistory = storage.get(KEY_SOLDOUT_HISTORY, ListSerializer(FileInfo.serializer())) ?: emptyList()
        val products = toCalProducts(priceInfo, soldoutInfo) ?: emptyList()
        return PriceSnapshot(priceInfo, soldoutInfo, priceHistory, soldoutHistory, products)
    }

    /**
     * Wraps the products for RangeCalculator; the other arguments are fixed at zero.
     */
    private fun ProductListSource(products: List<CalProduct>) = RangeValues(products, 0L, 0L, 0)

    /**
     * Configs are loaded and the time receiver is registered before the error check, so they take
     * effect even after a failed read, but only a successful read starts polling and the IM
     * listener.
     */
    private fun handleInit(g: PriceSnapshot?, e: Throwable?) {
        priceConfig = loadPriceConfig() ?: Config.getDefault()
        soldoutConfig = loadSoldoutConfig() ?: Config.getDefault()
        startupTask = null

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        App.getAppContext().registerReceiver(timeChangeReceiver, filter)
        if (priceConfig.isValid && soldoutConfig.isValid) {
            reporter.notifySuccess(256, "")
        }
        if (e != null) {
            if (Logger.isLoggable(TAG, 6)) {
                Logger.e(TAG, e, "init with error")
            }
            return
        }

        if (g != null) {
            priceInfo = g.priceInfo
            soldoutInfo = g.soldoutInfo
            rawProducts.clear()
            rawProducts.addAll(g.products)

            // 加载历史记录
            priceHistory.clear()
            priceHistory.addAll(g.priceHistory)
            soldoutHistory.clear()
            soldoutHistory.addAll(g.soldoutHistory)

            if (Logger.isLoggable(TAG, 3)) {
                Logger.d(TAG, null, "inited with ${g.products.size} product infos, price: ${priceInfo.describe()}, soldout: ${soldoutInfo.describe()}, price-config: $priceConfig, soldout-config: $soldoutConfig")
            }
        }

        // recheckPrice starts a poll at once with delay 0, while recalculatePrice publishes prices
        // from the stored snapshot without waiting for the network.
        recheckPrice("init")
        recalculatePrice("init")

        // One listener for the module: a repeated startup adds it again, which ImClient ignores.
        imListener = imListener ?: object : ImMessageListener {
            override fun onStateChanged(state: Int) {
            }

            override fun onNewMsg(fromUser: String, msgString: String) {
                val msg = ImClient.parseControlMessage(msgString) ?: return
                // Only this command is handled; it forces an immediate poll outside the updateGap
                // schedule.
                when (msg.optString("cmd")) {
                    "dmb_prodsoldout_data_ch" -> {
                        // 售罄更新
                        recheckPrice("im")
                    }
                }
            }
        }
        ImClient.getInstance().addListener(imListener!!)

    }

    /**
     * One price entry of one SKU in one time window. Data-class equality, including the mutable
     * soldout flag, is what lets handleCheck and recalculatePrice detect changes by comparing
     * whole lists.
     */
    private data class CalProduct(
        val sku: String,
        val spu: String,
        val nameZh: String,
        val nameEn: String,
        val size: String,
        val price: Float,
        val startTime: Long,
        val endTime: Long,
        var soldout: Boolean,
    ) : RangeItem {
        override val normalized = TimeRange(startTime, endTime, 5)
    }

    private fun recalculatePrice(reason: String) {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, null, "recalculatePrice, reason : $reason")
        }
        // The pending boundary task is cancelled first, so after any trigger at most one follow-up
        // stays scheduled.
        priceCheckTask?.cancel()

        // 优先获取当前价格列表
        val now = System.currentTimeMillis()
        val listSource = ProductListSource(rawProducts)
        val beforePrice = priceCalculator.matchBefore(now, listSource)
        // Three cases: nothing is in range while something was shown, which clears and publishes
        // an empty list; a different matched set, which replaces the list; and an equal set, which
        // publishes nothing.
        if (beforePrice == null && currentPrices.isNotEmpty()) {
            currentPrices.clear()
            notifyPriceChanged(currentPrices)
        } else if (beforePrice != null && currentPrices != beforePrice.matchedRanges) {

            currentPrices.clear()
            currentPrices.addAll(beforePrice.matchedRanges.map { it as CalProduct })
            notifyPriceChanged(currentPrices)

        } else {
            if (Logger.isLoggable(TAG, 3)) {
                Logger.d(TAG, null, "recalculatePrice, price not change")
            }
        }

        // The time returned by findMatch becomes the next run of this method, with reason
        // "next-check"; for example, a match 30 minutes after now posts the task with a delay of
        // 1800000 ms.
        val nextPrice = priceCalculator.findMatch(now, listOf(listSource))
        if (nextPrice != null) {
            nextCheckTime = formatTime(nextPrice.time)
            if (Logger.isLoggable(TAG, 3)) {
                Logger.d(TAG, null, "recalculatePrice, next check point: $nextCheckTime")
            }
            val time = nextPrice.time
            priceCheckTask = App.mainTask.postDelayed(Func1Task(::recalculatePrice as (Any?) -> Any?, "next-check"), time - now)
        } else {
            nextCheckTime = "non"
            if (Logger.isLoggable(TAG, 3)) {
                Logger.d(TAG, null, "recalculatePrice, no next check point")
            }
        }


        reporter.notifySuccess(
            1537,
            "总计${rawProducts.size}条原始价格信息，当前时段${currentPrices.size}条价格信息，下次检查时间：$nextCheckTime"
        )
    }

    /**
     * delay is in seconds; for example, updateGap 180 posts the poll 180000 ms later. Only the
     * price config is checked here, and an invalid one ends the polling chain until another
     * trigger arrives.
     */
    private fun recheckPrice(reason: String, delay: Long = 0, callback: FailureCallback? = null) {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, null, "recheckPrice[$reason], delay: $delay")
        }
        recheckTask?.cancel()
        if (!priceConfig.isValid) {
            callback?.onFailure("Wrong price config: $priceConfig")
            return
        }

        // A null callback leaves an earlier pending one in place, so a console recheck still gets
        // its answer when a scheduled poll replaces its task.
        if (callback != null) {
            pendingCallback = callback
        }

        // The four arguments are captured now, so updatePrice works on these values even if the
        // fields change before it runs; handleCheck then receives its result or its exception.
        recheckTask = App.apiTask
            .postDelayed(
                Func4Task(::updatePrice as (Any?, Any?, Any?, Any?) -> Any?, priceConfig, soldoutConfig, priceInfo, soldoutInfo)
                    .wrapFunction(::handleCheck as (Any?, Any?) -> Any?),
                delay * 1000
            )
    }

    /**
     * Runs on the API task. Returns null when either config is invalid, when neither fetch gives a
     * result, or when the price record cannot be turned into products; otherwise it returns the
     * rebuilt list and the two records to adopt.
     */
    private fun updatePrice(
        priceConfig: Config,
        soldoutConfig: Config,
        priceInfo: FileInfo,
        soldoutInfo: FileInfo
    ): Triple<List<CalProduct>, FileInfo, FileInfo>? {
        if (priceConfig.isValid && soldoutConfig.isValid) {
            var info = priceInfo

            // A record that was never downloaded carries no URL, so one is built from the config
            // for the fetch.
            if (priceInfo.url.isEmpty()) {
                info = FileInfo(priceConfig.url)
            }
            var info2 = soldoutInfo

            if (soldoutInfo.url.isEmpty()) {
                info2 = FileInfo(soldoutConfig.url)
            }

            val client = CallNumManager.getInstance().getHttpClient()
            var result1: FileInfo? = null
            try {
                result1 = with(CacheCodec) { client.fetch(priceConfig, info) }
            } catch (e: Throwable) {
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.e(TAG, null, "download price failed: $e")
                }
                // a failed download keeps the previous info
                result1 = info
            }

            info = result1 ?: info
            var result2: FileInfo? = null
            try {
                result2 = with(CacheCodec) { client.fetch(soldoutConfig, info2) }
            } catch (e2: Throwable) {
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.e(TAG, null, "download soldout failed: $e2")
                }
                result2 = info2
            }

            info2 = result2 ?: info2
            // A failed fetch sets its result to the old record, not null, so it counts as changed
            // here and the list is rebuilt from the stored data.
            val isDataChanged = (result1 != null) or (result2 != null)
            if (!isDataChanged) {
                return null
            }

            val list = toCalProducts(info, info2) ?: return null
            return Triple(list, info, info2)
        }
        return null
    }

    private interface FailureCallback {
        fun onFailure(message: String?)
    }

    /**
     * Closes one poll cycle: every outcome answers pendingCallback and schedules the next poll
     * after updateGap seconds, so polling continues for as long as the price config stays valid.
     */
    private fun handleCheck(u: Triple<List<CalProduct>, FileInfo, FileInfo>?, e: Throwable?) {
        if (e != null) {
            if (Logger.isLoggable(TAG, 6)) {
                Logger.e(TAG, e, "check price failed")
            }

            pendingCallback?.onFailure("$e")
            pendingCallback = null
            recheckPrice("check-error", priceConfig.updateGap)
            reporter.notifyError(1281, e)
            return
        }
        reporter.notifySuccess(1281, "")

        val valid = u != null
        if (valid) {
            // Both records are persisted whenever they differ from the adopted ones, even if the
            // rebuilt list turns out equal.
            recordPriceChange(u!!.second)
            applySoldout(u.third)
            // Prices are recalculated only when the parsed list differs, for example when a
            // sold-out flag flips.
            if (rawProducts != u.first) {
                rawProducts.clear()
                rawProducts.addAll(u.first)

                recalculatePrice("price-changed")
            }
        }

        // null tells the console command that the check succeeded.
        pendingCallback?.onFailure(null)
        pendingCallback = null
        recheckPrice("check-ok", priceConfig.updateGap)
    }

    /**
     * Does nothing for a record equal to the current one; otherwise it persists the record,
     * appends it to a bounded history and saves a copy of that list.
     */
    private fun recordPriceChange(priceInfo: FileInfo) {
        if (this.priceInfo == priceInfo) {
            return
        }
        this.priceInfo = priceInfo
        storage.put(KEY_PRICE_INFO, storage.codecOf(FileInfo.serializer()), priceInfo, null)

        priceHistory.add(priceInfo)
        trimHistory(priceHistory)
        storage.put(
            KEY_PRICE_HISTORY,
            storage.codecOf(ListSerializer(FileInfo.serializer())),
            ArrayList(priceHistory),
            null
        )

    }

    /**
     * Same flow as recordPriceChange, for the sold-out record and its history keys.
     */
    private fun applySoldout(soldoutInfo: FileInfo) {
        if (this.soldoutInfo == soldoutInfo) {
            return
        }
        this.soldoutInfo = soldoutInfo
        storage.put(KEY_SOLDOUT_INFO, storage.codecOf(FileInfo.serializer()), soldoutInfo, null)

        soldoutHistory.add(soldoutInfo)
        trimHistory(soldoutHistory)
        storage.put(
            KEY_SOLDOUT_HISTORY,
            storage.codecOf(ListSerializer(FileInfo.serializer())),
            ArrayList(soldoutHistory),
            null
        )

    }

    /**
     * Trims only once the list reaches five entries, and then down to the three newest; entries
     * arrive one at a time, so the size runs 3, 4, then 5, which drops back to 3.
     */
    private fun trimHistory(history: ArrayList<FileInfo>) {
        if (history.size < 5) {
            return
        }
        while (history.size > 3) {
            history.removeAt(0)
        }

    }

    /**
     * Returns null when there is no price record or its content cannot be decompressed; sold-out
     * data is optional. SoldoutItem.code is compared with each product's spuCode, so every size of
     * a product shares one flag.
     */
    private fun toCalProducts(priceInfo: FileInfo, soldoutInfo: FileInfo): List<CalProduct>? {
        if (priceInfo == FileInfo.EMPTY) {
            return null
        }
        val json = CacheCodec.decompress(priceInfo.zippedBase64) ?: return null

        val soldoutMapping: MutableMap<String, SoldoutItem> = HashMap()
        if (soldoutInfo != FileInfo.EMPTY && soldoutInfo.zippedBase64.isNotEmpty()) {
            val json2 = CacheCodec.decompress(soldoutInfo.zippedBase64)
            if (json2 != null) {
                val soldoutList = Json.json().decodeFromString(ListSerializer(SoldoutItem.serializer()), json2)
                soldoutMapping.putAll(soldoutList.associateBy { it.code })
            }
        }

        val products = Json.json().decodeFromString(ApiResult.serializer(), json).prodList
        val result = ArrayList<CalProduct>()
        for (product in products) {
            for (price in product.priceList) {
                val list: MutableList<CalProduct> = ArrayList()
                val posTimeBegin = price.pricePosTimeBegin
                val posTimeEnd = price.pricePosTimeEnd
                // When both promotion bounds are present, price and its window are used; otherwise
                // basePrice is used with the base window, and a missing base bound becomes 0.
                // Example: pricePosTimeBegin null and basePricePosTimeBegin 100 give basePrice
                // starting at 100.
                val currentItem = if ((posTimeBegin != null) and (posTimeEnd != null)) {
                    CalProduct(
                        product.skuCode,
                        product.spuCode,
                        product.spuName,
                        product.spuNameEn,
                        product.cupSize ?: "",
                        price.price,
                        posTimeBegin!!,
                        posTimeEnd!!,
                        soldoutMapping.containsKey(product.spuCode)
                    )
                } else {
                    CalProduct(
                        product.skuCode,
                        product.spuCode,
                        product.spuName,
                        product.spuNameEn,
                        product.cupSize ?: "",
                        price.basePrice,
                        price.basePricePosTimeBegin ?: 0,
                        price.basePricePosTimeEnd ?: 0,
                        soldoutMapping.containsKey(product.spuCode)
                    )
                }
                list.add(currentItem)
                result.addAll(list)
            }

        }

        return result
    }

    /**
     * A missing prodList parses as an empty list, giving zero products rather than null.
     */
    @Serializable
    internal data class ApiResult(
        val prodList: List<ApiProduct> = emptyList(),
    )

    @Serializable
    internal data class SoldoutItem(
        @SerialName("sku_code")
        val skuCode: String = "",

        val image: String = "",

        val name: String = "",

        val code: String = "",
    )

    /**
     * cupSize may be null in the JSON; toCalProducts turns it into "".
     */
    @Serializable
    internal data class ApiProduct(
        val skuCode: String = "",
        val skuNameEn: String = "",
        val skuName: String = "",
        val spuCode: String = "",
        val spuNameEn: String = "",
        val spuName: String = "",
        val cupSize: String? = "",
        val size: String = "",
        val priceList: List<ApiPrice> = emptyList(),
    )

    /**
     * Absent time fields default to 0, not null, so only an explicit JSON null sends toCalProducts
     * to the base price; an entry with no promotion fields takes the promotion branch with a
     * window of 0 to 0.
     */
    @Serializable
    internal data class ApiPrice(
        val price: Float = 0F,
        val basePrice: Float = 0F,
        val basePricePosTimeBegin: Long? = 0L,
        val basePricePosTimeEnd: Long? = 0L,
        val pricePosTimeBegin: Long? = 0L,
        val pricePosTimeEnd: Long? = 0L,
    )

    /**
     * A manual clock or time zone change invalidates the delay of the pending boundary task, so
     * prices are recalculated against the new time, which also reschedules that task.
     */
    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val actionName = intent.action ?: return
            if (Intent.ACTION_TIME_CHANGED == actionName || Intent.ACTION_TIMEZONE_CHANGED == actionName) {
                if (Logger.isLoggable(TAG, 3)) {
                    Logger.d(TAG, null, "time changed - action: $actionName")
                }
                recalculatePrice("time-changed")
            }
        }
    }

    /**
     * Only triggers a poll with the configs already loaded; the passed config object is not read
     * here.
     */
    override fun onReconfig(config: JSONObject) {
        recheckPrice("config-change")
    }

    /**
     * Startup goes ahead only when screen info exists and the env prefix starts with the literal
     * checked below. A pending startupTask makes repeated calls return early until handleInit
     * clears it.
     */
    override fun onStartup(config: JSONObject) {
        val envPrefix = getEnvPrefix() ?: return
        if (!envPrefix.startsWith("starbucks")) {
            reporter.notifyError(256, "非Acmecafe环境停止获取")
            if (Logger.isLoggable(TAG, 3)) {
                Logger.d(TAG, null, "non-starbucks env[$envPrefix], ignore...")
            }
            return
        }
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, null, "onStartup...")
        }
        if (startupTask != null) {
            return
        }

        startupTask = App.dbTask.post(Func0Task(::readSnapshot).wrapFunction(::handleInit as (Any?, Any?) -> Any?))
    }

    /**
     * updateGap is fixed at 180 seconds. optString returns empty strings for missing keys, so a
     * missing price_url leaves the config invalid.
     */
    private fun loadPriceConfig(): Config? {
        val info = ScreenClient2.getInstance().getConfigInfo() ?: return null
        // No configInfo gives null, so the caller uses the default. A missing section gives
        // Config.getDefault() directly. Key names must match the server config exactly as written.
        val priceConfig = info.get("dmb_store_price") ?: return Config.getDefault()

        val encrypt = priceConfig.optJSONObject("encrytype") ?: JSONObject()
        val priceUrl = priceConfig.optString("price_url")
        val key = encrypt.optString("encryptionDESKey")
        val iv = encrypt.optString("encryptionIV")
        return Config(180, priceUrl, key, iv)
    }

    /**
     * Same shape as the price section, but the URL comes from data_url.
     */
    private fun loadSoldoutConfig(): Config? {
        val info = ScreenClient2.getInstance().getConfigInfo() ?: return null
        val priceConfig = info.get("dmb_prod_soldout") ?: return Config.getDefault()
        val encrypt = priceConfig.optJSONObject("encrytype") ?: JSONObject()
        val priceUrl = priceConfig.optString("data_url")
        val key = encrypt.optString("encryptionDESKey")
        val iv = encrypt.optString("encryptionIV")
        return Config(180, priceUrl, key, iv)
    }

    /**
     * Cancels all three pending tasks and removes the IM listener.
     */
    override fun onTeardown() {
        startupTask?.cancel()
        startupTask = null

        priceCheckTask?.cancel()
        priceCheckTask = null

        recheckTask?.cancel()
        recheckTask = null

        imListener?.let { ImClient.getInstance().removeListener(it) }
        imListener = null

        // unregisterReceiver throws when the receiver was never registered, for example on
        // teardown before handleInit ran, so the exception is swallowed.
        @Suppress("EmptyCatchBlock")
        try {
            App.getAppContext().unregisterReceiver(timeChangeReceiver)
        } catch (e: Throwable) {
        }
    }

    @Serializable
    @SerialName("starbucks")
    data class StarbucksPriceExtra(
        val startTime: Long = 0L,
        val endTime: Long = 0L,
    ) : EmptyExtraInfo()

    @Serializable
    @SerialName("starbucks")
    data class StarbucksProductExtra(
        val nameEn: String = "",
    ) : ExtraInfo()

    /**
     * groupBy keeps the first-seen order of SPUs, so products follow the order of their first
     * price entry, and their name, English name and soldout tag come from that entry. Each Float
     * price is printed with toString, so 28F becomes "28.0".
     */
    private fun notifyPriceChanged(products: List<CalProduct>) {
        val groupedByGoods = products.groupBy { goods -> goods.spu }
        val goodsPrices = groupedByGoods.values.map { prices ->
            val first = prices.first()
            Product(
                name = first.nameZh,
                id = first.spu,
                tags = buildList(1) {
                    if (first.soldout) { add("soldout") }
                },
                prices = prices.map { price ->
                    Price(
                        price = price.price.toString(),
                        size = price.size,
                        id = price.sku,
                        extraInfo = StarbucksPriceExtra(
                            startTime = price.startTime,
                            endTime = price.endTime,
                        )
                    )
                },
                extraInfo = StarbucksProductExtra(
                    nameEn = first.nameEn,
                )
            )
        }

        /**
         * The list is encoded with JsonConfig's Json and parsed back into an org.json JSONArray,
         * which is cached and then handed to the content provider and to notifyNewCall.
         */
        val encoded = JsonConfig.getJson().encodeToString(ListSerializer(Product.serializer()), goodsPrices)
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, null, "notifyPriceChanged: $encoded")
        }

        val array = JSONArray(encoded)
        cachedPriceJson = array
        StarbucksContentProvider.dispatch(array)
        notifyNewCall(array)
    }

    private inner class DebugCommand : ShellCommand(
        "starbucks",
        "starbucks price debug & show",
        "starbucks [history/price/dump/recheck]: show current status when no args",
        "history [-c 2] [--content]: show price change history",
        " -c <count>: max history, default 2",
        " --content: include price content",
        "price [-id id] [-name name] [--allTime]: show current price",
        " -id <id>: filter by id, full-match",
        " -name <name>: filter by name, similar match on name/nameEn",
        " --allTime: show all time price, not just current in-range price",
        " -time <time>: filter price by time, format: ",
        "dump: dump current status & price file as zip",
        "recheck: recheck price change now",
    ) {
        /**
         * With no arguments the status is printed; an unknown subcommand prints nothing. All
         * output goes through sendError.
         */
        override fun handleCmd(context: CmdOutput, params: Args) {
            if (params.positional.isEmpty()) {
                context.sendError(dumpStatus())
                return
            }

            when (params.positional[0]) {
                "dump" -> dump(context)
                "price" -> printPrice(context, params)
                "history" -> printHistory(context, params)
                "recheck" -> triggerRecheck(context)
            }
        }

        private fun printHistory(output: CmdOutput, args: Args) {
            val count = args.getIntOption("-c", 2)
            val withContent = args.flags.contains("--content")

            val builder = StringBuilder()
            builder.append("price change history:\n")
            val size = priceHistory.size
            // newest first
            for (i in size - 1 downTo max(0, size - count)) {
                val info = priceHistory[i]
                builder.append("  ").append(info.describe()).append("\n")
                if (withContent) {
                    builder.append("----------------- raw price content ----------------\n")
                    val json = CacheCodec.decompress(info.zippedBase64) ?: ""
                    builder.append(json).append("\n")
                    // Content that does not look like JSON is shown a second time, passed through
                    // the record's decrypt.
                    if (!FileInfo.isJsonLike(json)) {
                        builder.append("----------------- price content ----------------\n")
                        val decrypted = info.decrypt(json)
                        builder.append(decrypted).append("\n")
                    }
                }
            }

            builder.append("sold out change history:\n")
            val soldoutSize = soldoutHistory.size
            for (i in soldoutSize - 1 downTo max(0, soldoutSize - count)) {
                val info = soldoutHistory[i]
                builder.append("  ").append(info.describe()).append("\n")
                if (withContent) {
                    builder.append("----------------- raw sold out content ----------------\n")
                    val json = CacheCodec.decompress(info.zippedBase64) ?: ""
                    builder.append(json).append("\n")
                    if (!FileInfo.isJsonLike(json)) {
                        builder.append("----------------- sold out content ----------------\n")
                        val decrypted = info.decrypt(json)
                        builder.append(decrypted).append("\n")
                    }
                }
            }

            output.sendError(builder.toString())
        }

        private fun printPrice(output: CmdOutput, args: Args) {
            val allTime = args.flags.contains("--allTime")

            // The filters below build new lists; rawProducts and currentPrices are not modified.
            var products: List<CalProduct> = if (allTime) {
                rawProducts
            } else {
                currentPrices
            }

            val building = StringBuilder()
            products = run {
                val id = args.getOption("-id", "")!!
                // -id is an exact match on the SPU code, not on the SKU.
                if (id.isNotEmpty()) {
                    products.filter { it.spu == id }
                } else {
                    products
                }
            }

            products = run {
                val name = args.getOption("-name", "")!!
                // -name is a case-sensitive substring match against either name.
                if (name.isNotEmpty()) {
                    products.filter { it.nameZh.contains(name) || it.nameEn.contains(name) }
                } else {
                    products
                }
            }

            building.append("Total ").append(products.size).append(" products price:\n")
            for (product in products) {
                building.append("  ").append(product).append("\n")
            }
            output.sendError(building.toString())
        }

        private fun triggerRecheck(output: CmdOutput) {
            // The callback answers once: with the failure text, or with fresh status when
            // handleCheck passes null for success. An invalid price config answers at once.
            recheckPrice("console/${output.cmdName}", callback = object : FailureCallback {
                override fun onFailure(message: String?) {
                    output.sendError(message ?: dumpStatus())
                }
            })
        }

        private fun dump(output: CmdOutput) {
            val builder = StringBuilder()
            builder.append(dumpStatus())
            builder.append("---------------------------------\n")
            builder.append("Total ").append(rawProducts.size).append(" products price:\n")
            for (product in rawProducts) {
                builder.append("  ").append(product).append("\n")
            }

            builder.append("----------------- raw price content ----------------\n")
            // Each file is shown raw after decompression and, when it is not JSON-like, decrypted
            // as well.
            var priceJson = CacheCodec.decompress(priceInfo.zippedBase64) ?: ""
            builder.append(priceJson).append("\n")
            if (!FileInfo.isJsonLike(priceJson)) {
                builder.append("----------------- price content ----------------\n")
                val decrypted = priceInfo.decrypt(priceJson)
                builder.append(decrypted).append("\n")
            }


            builder.append("----------------- raw sold out content ----------------\n")
            var soldoutJson = CacheCodec.decompress(soldoutInfo.zippedBase64) ?: ""
            builder.append(soldoutJson).append("\n")
            if (!FileInfo.isJsonLike(soldoutJson)) {

                builder.append("----------------- sold out content ----------------\n")
                soldoutJson = soldoutInfo.decrypt(soldoutJson) ?: ""
                builder.append(soldoutJson).append("\n")
            }

            output.sendError(builder.toString())
        }

        /**
         * Collects the env, configs, adopted records, product counts and nextCheckTime into one
         * text block.
         */
        private fun dumpStatus(): String {
            val builder = StringBuilder()
            builder.append("Current env: ").append(getEnvPrefix()).append("\n")
            builder.append("current time: ").append(formatTime(System.currentTimeMillis())).append("\n")
            builder.append("price config: ").append(priceConfig).append("\n")
            builder.append("sold out config: ").append(soldoutConfig).append("\n")
            builder.append("price info: ").append(priceInfo.describe()).append("\n")
            builder.append("sold out info: ").append(soldoutInfo.describe()).append("\n")

            builder.append("---------------------------------").append("\n")
            builder.append("Total ").append(rawProducts.size).append(" products").append(", current ")
                .append("in-range ").append(currentPrices.size).append(" products").append("\n")
                .append("Next check time: ").append(nextCheckTime).append("\n")

            return builder.toString()
        }
    }
}
