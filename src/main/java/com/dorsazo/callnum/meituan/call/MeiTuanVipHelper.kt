/*
 * Keeps a per-trade-number cache of VIP card info for the current call orders and fills it by
 * querying MeiTuanQueryVipApi in chunks of ten. updateTradeNoList drops cache entries for orders
 * no longer listed and posts a query for unseen trade numbers to the main task. queryVipApiMethod
 * sends one chunk, stores the decoded results, then posts itself for the next chunk until no chunk
 * is left. One shared instance is reached through get().
 */
package com.dorsazo.callnum.meituan.call

import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import app.util.Logger
import com.dorsazo.callnum.meituan.MeiTuanSession
import com.dorsazo.callnum.meituan.bean.ThirdPartyCallOrder
import com.dorsazo.net.ApiRequest
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder
import com.smart.oksocket.core.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MeiTuanVipHelper private constructor() {
    /**
     * Only the latest chunk request is held, and each call to queryVipApiMethod cancels it first.
     */
    private var queryVipTask: CancelableTask? = null

    @Serializable
    data class OrderVipInfo(
            val tradeNo: String? = "",
            val vipCardId: String? = "",
            val vipCardNo: String? = ""
    )

    private val mVipHashMap = HashMap<String, OrderVipInfo>()

    /**
     * One step of the chunk chain: the full list of numbers to query plus the index of the chunk
     * to send.
     */
    private data class VipApiData(
            val propertiesBuilder: PropertiesBuilder,
            val appToken: String,
            val tradeNos: List<String>,
            val chunkedIndex: Int
    )

    private fun queryVipApiMethod(data: VipApiData) {
        queryVipTask?.cancel()
        queryVipTask = null

        // Trade numbers are queried in chunks of 10, one chunk per request
        var vipTradeNos = listOf<String>()
        /**
         * Picks the chunk at chunkedIndex; e.g. 25 numbers split into 10, 10 and 5, so indexes 0
         * to 2 send a request and index 3 finds nothing and ends the chain.
         */
        data.tradeNos.chunked(10).forEachIndexed { index, strings ->
            if (data.chunkedIndex == index) {
                vipTradeNos = strings
            }
        }
        if (vipTradeNos.isEmpty()) return
        /**
         * The next chunk is posted whether this one failed or not, so a failed request skips only
         * its own numbers.
         */
        queryVipTask = MeiTuanQueryVipApi(data.propertiesBuilder, data.appToken, vipTradeNos).makeRequest({ dataArrayJson, error ->
            if (error != null) {
                val errMsg = error.message
                // The error text prefers message and falls back to detail when message is null or
                // empty.
                MeiTuanSession.get().notifyError(789, errMsg.takeIf { !it.isNullOrEmpty() }
                        ?: error.detail)

            } else {
                MeiTuanSession.get().notifySuccess(789, "")
            }
            Logger.debug(TAG, "queryVipApiMethod ~ dataArrayJson : $dataArrayJson")
            if (!dataArrayJson.isNullOrEmpty()) {
                val orderVipInfos = Json.json().decodeFromString(ListSerializer(OrderVipInfo.serializer()), dataArrayJson)
                orderVipInfos.forEach {
                    // Entries without a tradeNo cannot be keyed and are skipped; a later entry for
                    // the same number replaces an earlier one.
                    if (!it.tradeNo.isNullOrEmpty()) {
                        mVipHashMap[it.tradeNo] = it
                    }
                }
            }
            App.mainTask.postTask(Func0Task {
                queryVipApiMethod(VipApiData(data.propertiesBuilder, data.appToken, data.tradeNos, data.chunkedIndex + 1))
            })
        }, App.apiTask, ApiRequest.defaultPolicy)
    }

    fun updateTradeNoList(callOrderList: List<ThirdPartyCallOrder>, propertiesBuilder: PropertiesBuilder,
                          appToken: String,) {
        val tradeNoList = mutableListOf<String>()
        callOrderList.forEach {
            tradeNoList.add(it.tradeNo)
        }
        // 过滤出新的订单
        val tradeNoNewToQuery = mutableListOf<String>()
        val existedOrders = HashMap<String, OrderVipInfo>()
        tradeNoList.forEach {
            // Numbers already cached keep their info and are not queried again. Duplicates in the
            // input are not removed, so a new number listed twice is sent twice.
            if (!mVipHashMap.containsKey(it)) {
                tradeNoNewToQuery.add(it)
            } else {
                existedOrders[it] = mVipHashMap.getValue(it)
            }
        }
        // 保留原订单，清除非当前订单号
        mVipHashMap.clear()
        mVipHashMap.putAll(existedOrders)
        // Starts a fresh chain at chunk 0. Because queryVipApiMethod cancels the held task first,
        // this cancels a request left from an earlier chain, and an empty list ends right after
        // that cancel.
        val newApiData = VipApiData(propertiesBuilder, appToken, tradeNoNewToQuery, 0)
        App.mainTask.postTask(Func0Task { queryVipApiMethod(newApiData) })
    }

    companion object {
        // TAG
        private const val TAG = "MeiTuanVipHelper"

        private val mySelf = MeiTuanVipHelper()

        @JvmStatic
        fun get() = mySelf
    }
}
