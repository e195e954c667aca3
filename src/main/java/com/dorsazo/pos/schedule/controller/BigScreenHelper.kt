/*
 * Polls two shop endpoints for the big screen and broadcasts each result as a JSON string to
 * registered listeners. start registers for table and network changes, reads the current table
 * data and runs both queries. On success or failure, each query writes shopName and a code of 200
 * or 500 into its own reused JSONObject, notifies listeners and reschedules itself 5 seconds later
 * on the main-thread handler. A table change reruns both queries, while a network change only
 * rewrites code and shopName and re-sends both objects. stop undoes the registrations, clears
 * pending runnables and cancels requests.
 */
package com.dorsazo.pos.schedule.controller

import android.os.Handler
import android.os.Looper
import app.net.api.DeviceApi
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import com.dorsazo.net.ApiRequest
import com.dorsazo.pos.schedule.model.bean.TableData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util.Logger
import app.util.NetworkMonitor

class BigScreenHelper {

    /**
     * Polling runnables and table updates run through this handler, so tableData is written on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Network monitor whose connectivity changes feed pushResults.
     */
    private val tableStore : NetworkMonitor = NetworkMonitor.getInstance()

    private var tableData: TableData? = null

    private var statisticsRequest: CancelableTask? = null
    private var tableStatusRequest: CancelableTask? = null

    private val tableStoreCallback = NetworkMonitor.NetworkListener { isNetworkAvailable, ssid, bssid ->
        pushResults(isNetworkAvailable, ssid, bssid)
    }
    private val tableStoreListener = object : TableDataStore.TableListener {
        override fun onTableChanged(tableData: TableData) {
            postTableData(tableData)
        }
    }
    /**
     * Both result objects are reused between polls. A data key from the last success stays when a
     * later poll fails, and only code and shopName change.
     */
    private var tableStatusJson: JSONObject = JSONObject()
    private val statisticsJson: JSONObject = JSONObject()

    private val listeners = mutableListOf<BigScreenListener>()

    /**
     * Fixed runnable instances let removeCallbacks find a pending poll and replace it instead of
     * stacking a second one.
     */
    private val statisticsRunnable = Runnable { queryStatistics() }
    private val tableStatusRunnable = Runnable { queryTableStatus() }

    fun removeListener(listener: BigScreenListener) {
        listeners.remove(listener)
    }

    @Throws(JSONException::class)
    fun notifyStatistics(text: String) {
        listeners.forEach { it.onStatistics(text) }
    }

    fun notifyTableStatus(text: String) {
        listeners.forEach { it.onTableStatus(text) }
    }

    fun addListener(listener: BigScreenListener) {
        listeners.add(listener)
    }

    private fun requestTableStatus(
        shopCode: String,
        success: (String) -> Unit,
        failure: () -> Unit
    ) {
        // Any earlier table status request is cancelled, so at most one is in flight.
        tableStatusRequest?.cancel()
        tableStatusRequest = null
        tableStatusRequest = DeviceApi("/api/hsc/shop/affair/shop/table/allTable", hashMapOf<String,String>().apply {
            put("shopCode", shopCode)
        }).makeRequest({ data,error ->
            tableStatusRequest = null
            if(error != null) {
                failure.invoke()
                return@makeRequest
            }
            success(data!!)
        }, App.apiTask, ApiRequest.defaultPolicy)
    }

    private fun queryTableStatus() {
        val shopCode = tableData?.shopCode ?: ""
        // With no shop code, nothing is requested and no next poll is scheduled. Polling resumes
        // only when start or a table change calls this again.
        if(shopCode.isNullOrEmpty()) {
            "onQueryTableStatus ~ tableData is null or tableData.shopCode =${tableData?.shopCode}".let {
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.error(TAG, null, it)
                }
            }
            return
        }
        requestTableStatus(shopCode, { text ->
            if (text.isNotEmpty()) {
                // The table status body is parsed as a JSON array. A body that is not an array
                // throws JSONException here, before listeners are notified or the next poll is
                // scheduled.
                val data = JSONArray(text)
                tableStatusJson.put("data", data)
                tableStatusJson.put("shopName", tableData?.shopName)
                tableStatusJson.put("code", 200)
            } else {
                tableStatusJson.put("shopName", tableData?.shopName)
                tableStatusJson.put("code", 500)
            }
            val resultStr = tableStatusJson.toString()
            notifyTableStatus(resultStr)
            scheduleTableStatus()
        }, {
            tableStatusJson.put("shopName", tableData?.shopName)
            tableStatusJson.put("code", 500)
            val resultStr = tableStatusJson.toString()
            notifyTableStatus(resultStr)
            scheduleTableStatus()
        })
    }

    private fun requestStatistics(
        shopCode: String,
        success: (String) -> Unit,
        failure: () -> Unit
    ) {
        statisticsRequest?.cancel()
        statisticsRequest = null
        statisticsRequest = DeviceApi("/api/hsc/shop/affair/shop/table/bigScreen", hashMapOf<String,String>().apply {
            put("shopCode", shopCode)
        }).makeRequest({ data,error ->
            statisticsRequest = null
            if(error != null) {
                failure.invoke()
                return@makeRequest
            }
            success(data!!)
        }, App.apiTask, ApiRequest.defaultPolicy)
    }

    /**
     * Removing the runnable first keeps at most one pending table status poll, 5000 ms apart by
     * default.
     */
    private fun scheduleTableStatus(delayMs: Long = 5_000) {
        handler.removeCallbacks(tableStatusRunnable)
        handler.postDelayed(tableStatusRunnable, delayMs)
    }

    fun start() {
        // Listeners are registered before the first query, and tableData is read directly because
        // the store listener only reports later updates.
        TableDataStore.getInstance().addListener(tableStoreListener)
        tableData = TableDataStore.getInstance().getTableData()
        tableStore.addListener(tableStoreCallback)
        queryStatistics()
        queryTableStatus()
    }

    private fun queryStatistics() {
        val shopCode = tableData?.shopCode ?: ""
        if(shopCode.isNullOrEmpty()) {
            "onQueryStatistics ~ tableData is null or tableData.shopCode =${tableData?.shopCode}".let {
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.error(TAG, null, it)
                }
            }
            return
        }
        requestStatistics(shopCode, { text ->
            if (text.isNotEmpty()) {
                // The statistics body is parsed as a JSON object, unlike the table status array.
                val data = JSONObject(text)
                statisticsJson.put("data", data)
                statisticsJson.put("shopName", tableData?.shopName)
                statisticsJson.put("code", 200)
            } else {
                statisticsJson.put("shopName", tableData?.shopName)
                statisticsJson.put("code", 500)
            }
            val resultStr = statisticsJson.toString()
            notifyStatistics(resultStr)
            scheduleStatistics()
        }, {
            statisticsJson.put("shopName", tableData?.shopName)
            statisticsJson.put("code", 500)
            val resultStr = statisticsJson.toString()
            notifyStatistics(resultStr)
            scheduleStatistics()
        })
    }

    fun stop() {
        tableStore.removeListener(tableStoreCallback)
        TableDataStore.getInstance().removeListener(tableStoreListener)
        // Passing null drops both pending polls and any table update still queued by
        // postTableData.
        handler.removeCallbacksAndMessages(null)
        statisticsRequest?.cancel()
        tableStatusRequest?.cancel()
    }

    /**
     * Only code and shopName are overwritten, set to 200 when the network is up and 500 when down.
     * Any data from the last successful poll is re-sent unchanged, and ssid and bssid are not
     * used.
     */
    private fun pushResults(isNetworkAvailable: Boolean, ssid: String?, bssid: String?) {
        if (isNetworkAvailable) {
            tableStatusJson.put("code", 200)
            tableStatusJson.put("shopName", tableData?.shopName)
            statisticsJson.put("shopName", tableData?.shopName)
            statisticsJson.put("code", 200)
        } else {
            tableStatusJson.put("code", 500)
            tableStatusJson.put("shopName", tableData?.shopName)
            statisticsJson.put("shopName", tableData?.shopName)
            statisticsJson.put("code", 500)
        }
        val statisticsStr = statisticsJson.toString()
        notifyStatistics(statisticsStr)
        val tableStatusStr = tableStatusJson.toString()
        notifyTableStatus(tableStatusStr)
    }

    private fun scheduleStatistics(delayMs: Long = 5_000) {
        handler.removeCallbacks(statisticsRunnable)
        handler.postDelayed(statisticsRunnable, delayMs)
    }

    private fun postTableData(data: TableData) {
        // Posting to the main handler orders the table update with the polls that read tableData.
        handler.post {
            tableData = data
            queryStatistics()
            queryTableStatus()
        }
    }

    interface BigScreenListener {
        @Throws(JSONException::class)
        fun onStatistics(text: String)
        fun onTableStatus(text: String)
    }

    companion object {
       /**
        * One shared instance, so start and stop act on the same listeners and polls.
        */
       private var INSTANCE = BigScreenHelper()

        fun getInstance() : BigScreenHelper {
            return INSTANCE
        }

        private val TAG = "BigScreenHelper"
    }
}
