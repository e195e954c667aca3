/*
 * Compares the SKU prices of products parsed from one JSON string against the units of menu items
 * parsed from another, and sends any differences to a server. checkMenuPrice queues the comparison
 * on App.dbTask. checkMenuPriceDid builds one record per differing product and stops if the result
 * equals the cached list. Otherwise it stores the result and queues reportApiDid on App.mainTask,
 * which posts it with the shop id and name. Whenever the shop info is unusable or the request
 * fails, the cache is reset to a single empty record, so the next check no longer matches it and
 * reports again.
 */
package com.dorsazo.callnum.pos2

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.Log
import app.screen.ScreenClient2
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsazo.callnum.core.MenuData
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single shared instance, reached through get().
 */
class CheckPriceHelper private constructor(){
    companion object {
        fun get() = mySelf
        private const val TAG = "CheckPriceHelper"
        private val mySelf = CheckPriceHelper()
    }

    private var checkApiTask: CancelableTask? = null
    private var checkPriceTask: CancelableTask? = null
    private var reportCheckTask: CancelableTask? = null

    private val mGson = Gson()
    private val mCacheCheckPriceDataList = mutableListOf<CheckPriceData>()

    /**
     * Seeding with one empty record means a first result, even an empty list, never equals the
     * cache, so the first check always reaches reportApi.
     */
    init {
        mCacheCheckPriceDataList.clear()
        mCacheCheckPriceDataList.add(CheckPriceData())
    }

    @SuppressLint("CheckResult")
    private fun checkMenuPriceDid(superJson: String, menuJson: String) {
        if (superJson.isEmpty() || menuJson.isEmpty()) {
            return
        }

        val checkPriceDataList = mutableListOf<CheckPriceData>()
        val root = mGson.fromJson(superJson, RootObject::class.java)
        val menuDatas = mGson.fromJson<List<MenuData>>(menuJson, object : TypeToken<List<MenuData>>() {}.type)
        // Menu items are keyed by foodCode; if two share a code, the later one wins.
        val menuDataMap = menuDatas.associateBy({ it.foodCode }, {it})

        root.prodList.forEach { prod ->

            val menuData = menuDataMap[prod.spuCode]
            // Products with no menu item of the same code are skipped entirely, not reported as
            // differences.
            if (menuData != null) {
                val prodSkuMap = prod.skuList.associateBy ({ it.skuCode }, {it})
                val menuDataUnitMap = menuData.units.associateBy({ it.unitKey }, {it})

                // The union covers codes present on only one side, which the two branches below
                // report.
                val skuCodeSet = prodSkuMap.keys union menuDataUnitMap.keys
                var checked = false
                val checkPriceData = CheckPriceData(prod.spuCode, prod.spuName)
                skuCodeSet.forEach { skuCode ->
                    val checkSkuInfo = prodSkuMap[skuCode]
                    val checkMenuDataUnit = menuDataUnitMap[skuCode]

                    if (checkSkuInfo != null && checkMenuDataUnit != null) {
                        // The menu price is scaled to hundredths and rounded before comparing with
                        // the integer SKU price, e.g. 12.5 becomes 1250.
                        val menuDataPrice = Math.round(checkMenuDataUnit.price.toFloat() * 100)
                        if (checkSkuInfo.price != menuDataPrice) {
                            checked = true
                            // The menu unit name fills the cup_size slot of the record.
                            val skuData = SkuData(checkMenuDataUnit.unitKey, menuDataPrice, checkMenuDataUnit.unit)
                            val jsonSkuData = SkuData(checkSkuInfo.skuCode, checkSkuInfo.price, checkSkuInfo.cupSize, checkSkuInfo.temperature)
                            checkPriceData.json_sku_list.add(jsonSkuData)
                            checkPriceData.api_sku_list.add(skuData)
                        }
                    } else if (checkSkuInfo != null && checkMenuDataUnit == null) {
                        // SKU missing from the menu: only the product side is recorded.
                        checked = true
                        val jsonSkuData = SkuData(checkSkuInfo.skuCode, checkSkuInfo.price, checkSkuInfo.cupSize, checkSkuInfo.temperature)
                        checkPriceData.json_sku_list.add(jsonSkuData)
                    } else if (checkSkuInfo == null && checkMenuDataUnit != null) {
                        // Menu unit with no matching SKU: only the menu side is recorded, with an
                        // empty temperature.
                        checked = true
                        val menuDataPrice = Math.round(checkMenuDataUnit.price.toFloat() * 100)
                        val menuDataTemp = ""
                        val skuData = SkuData(checkMenuDataUnit.unitKey, menuDataPrice, checkMenuDataUnit.unit, menuDataTemp)
                        checkPriceData.api_sku_list.add(skuData)
                    }
                }
                // Products whose SKUs all match are left out of the result.
                if (checked) {
                    checkPriceDataList.add(checkPriceData)
                }
            }
        }

        // Data class equality compares the records field by field, so an unchanged set of
        // differences is not reported twice.
        if (mCacheCheckPriceDataList == checkPriceDataList) {
            return
        }

        mCacheCheckPriceDataList.clear()
        mCacheCheckPriceDataList.addAll(checkPriceDataList)

        val msg = "checkMenuPriceDid ~ checkPriceDataList.size = ${mCacheCheckPriceDataList.size}"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, null, msg)
        }

        reportApi(mCacheCheckPriceDataList)
    }

    private fun reportApi(checkPriceDataList: List<CheckPriceData>) {
        // Cancels a report that is still queued, so only the latest list is sent.
        if (reportCheckTask != null) {
            reportCheckTask?.cancel()
            reportCheckTask = null
        }
        reportCheckTask = App.mainTask.postTask(Func0Task {
            reportApiDid(checkPriceDataList)
        }) as CancelableTask?
    }

    @SuppressLint("CheckResult")
    private fun reportApiDid(checkPriceDataList: List<CheckPriceData>) {

        // Cancels a request still in flight before a new one is built.
        checkApiTask?.cancel()

        var shopId: Long? = null
        var shopName: String? = null

        ScreenClient2.getInstance().getScreenInfo()?.let {
            shopId = it.shopId;
        }

        ScreenClient2.getInstance().getScreenInfo()?.let {
            shopName = it.shopName;
        }

        // With a shop id of 0 or an empty shop name nothing is sent, and resetting the cache lets
        // a later check report the same differences.
        if (shopId != null && shopId == 0L) {
            mCacheCheckPriceDataList.clear()
            mCacheCheckPriceDataList.add(CheckPriceData())
            return
        }

        if (TextUtils.isEmpty(shopName)) {
            mCacheCheckPriceDataList.clear()
            mCacheCheckPriceDataList.add(CheckPriceData())
            return
        }

        // Gson writes the records under their field names, such as spu_code and json_sku_list, and
        // the array goes under "data" beside shop_id and shop_name.
        val itemListString: String = mGson.toJson(checkPriceDataList)
        val array = JSONArray(itemListString)
        val json = JSONObject()
        json.put("data", array)
        json.put("shop_id", shopId)
        json.put("shop_name", shopName)
        val jsonData = json.toString()

        checkApiTask = ReportCheckPriceApi(jsonData).makeRequest(
                { _, error: NetCoreException? ->
                    if (error != null) {
                        if (Logger.isLoggable(TAG, Log.ERROR)) {
                            Logger.e(TAG, error, "ReportCheckPriceApi ~ error")
                        }
                        // Only a failure resets the cache, so unsent differences are retried on
                        // the next check; success keeps the cache, which suppresses repeats.
                        mCacheCheckPriceDataList.clear()
                        mCacheCheckPriceDataList.add(CheckPriceData())
                    }
                }, App.apiTask, ApiRequest.defaultPolicy)
    }

    /**
     * Entry point; empty input is ignored, and a queued earlier check is cancelled so only the
     * newest JSON pair is compared.
     */
    fun checkMenuPrice(superJson: String, menuJson: String) {
        if (superJson.isEmpty() || menuJson.isEmpty()) {
            return
        }

        checkPriceTask?.cancel()
        checkPriceTask = App.dbTask.postTask(Func0Task {
            checkMenuPriceDid(superJson, menuJson)
        }) as CancelableTask?
    }

    /**
     * json_sku_list holds SKUs taken from the product data, api_sku_list the matching menu units.
     */
    @Serializable
    private data class CheckPriceData(
            val spu_code: String? = "",
            val spu_name: String? = "",
            val json_sku_list: MutableList<SkuData> =  mutableListOf<SkuData>(),
            val api_sku_list: MutableList<SkuData> =  mutableListOf<SkuData>()
    )

    /**
     * price holds hundredths as an integer, as computed in checkMenuPriceDid.
     */
    @Serializable
    private data class  SkuData(
            val sku_code: String? = "",
            val price: Int? = 0,
            val cup_size: String? = "",
            val temperature: String? = ""
    )
}
