/*
 * Collects people-flow data for one shop and pushes it to registered listeners as a single JSON
 * string built from store areas, per-device people counts and a floor-plan image URL. start()
 * registers network, table, auth and MQTT listeners, then begins three loops on a main-looper
 * Handler: device counts every 10 seconds (over HTTP only while MQTT is disconnected), store areas
 * every 5 minutes and the floor plan every 5 minutes. Each response updates the shared state
 * (areaList, peopleList, devicePeopleMap, imgUrl) and calls dispatchFlowResult, which classifies
 * areas against people and notifies listeners. A table or auth change runs reconnectAll for a
 * fresh round, and a 401 or lost MQTT permission schedules a login retry. stop() cancels work but
 * keeps the cached data.
 */
package com.dorsazo.pos.schedule.controller

import android.os.Handler
import android.os.Looper
import app.net.api.PeopleFlowApi
import app.net.api.StoreAreasApi
import app.net.api.StoreByCodeApi
import app.net.api.ZhenTongSensorApi
import cache.FloorPlanCache
import app.util.Logger
import app.util.NetworkMonitor
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import com.dorsazo.pos.schedule.model.bean.AreaClassificationResult
import com.dorsazo.pos.schedule.model.bean.AreaViewData
import com.dorsazo.pos.schedule.model.bean.AuthData
import com.dorsazo.pos.schedule.model.bean.HKPersonData
import com.dorsazo.pos.schedule.model.bean.TableData
import com.dorsazo.pos.schedule.model.bean.ZhenTongDeviceData
import org.json.JSONException
import org.json.JSONObject

class PeopleFlowHelper {
    companion object {
        private const val TAG = "STPeopleHelper"
        private const val API_DATA_BASE = "https://heatmap-backend.shop.example:8080"
        private const val IMG_BASE_URL = "https://heatmap.shop.example"

        /**
         * Double-checked lazy singleton: the volatile field makes a finished instance visible to
         * other threads, and the synchronized block re-checks so only one instance is created.
         */
        @Volatile
        private var INSTANCE: PeopleFlowHelper? = null
        val instance: PeopleFlowHelper
            get() = INSTANCE ?: synchronized(this) {
                INSTANCE ?: PeopleFlowHelper().also { INSTANCE = it }
            }
    }

    /**
     * A listener may throw JSONException; it propagates out of notifyListeners and skips any
     * listeners after it.
     */
    fun interface OnPeopleFlowListener {
        @Throws(JSONException::class)
        fun onPeopleFlow(peopleFlow: String?)
    }

    /**
     * These TypeToken subclasses keep the generic list types at runtime so Gson can deserialize
     * JSON arrays into typed lists.
     */
    private class AreaViewDataListType : TypeToken<List<AreaViewData>>()

    private class HKPersonDataListType : TypeToken<List<HKPersonData>>()

    private class ZhenTongDeviceDataListType : TypeToken<List<ZhenTongDeviceData>>()

    private var tableData: TableData? = null

    private var sessionKey: String? = null
    /**
     * Set by start() and cleared by flushPendingUpdate(), so the cached-data push happens at most
     * once per start.
     */
    private var started: Boolean = false

    /**
     * Gates authListener: stop() clears it, so auth callbacks that arrive after stopping are
     * ignored.
     */
    @Volatile
    private var authListening: Boolean = false

    /**
     * Chooses the device-count source: while true, HTTP polling of device counts is skipped and
     * MQTT feeds peopleList.
     */
    private var mqttConnected: Boolean = false

    private val gson: Gson = Gson()
    /**
     * EMPTY is the "no credentials" sentinel; each polling path checks it before reading token,
     * and returns without rescheduling when it matches.
     */
    private var authData: AuthData = AuthData.EMPTY
    private val authManager: AuthHelper

    private val mainHandler: Handler
    private val resultBuilder: AreaClassifier

    /**
     * An empty string means no floor plan is known yet; dispatchFlowResult and fetchImgFile then
     * fall back to FloorPlanCache.
     */
    private var imgUrl: String = ""
    private val areaList: MutableList<AreaViewData
    > = ArrayList()
    private val peopleList: MutableList<HKPersonData
    > = ArrayList() // 海康/振通人流数据
    private val subscription: NetworkMonitor
    /**
     * Entries are put and replaced but not removed here, so a device absent from a later response
     * keeps its last count; LinkedHashMap keeps the order in which keys were first added.
     */
    private val devicePeopleMap: MutableMap<String, HKPersonData
    > = LinkedHashMap() // 按设备序列号去重，统一合并海康和振通数据

    /**
     * Handles of in-flight requests: each request method cancels its previous handle before
     * starting, and each response handler nulls it first.
     */
    private var peopleTask: CancelableTask? = null
    private var zhenTongTask: CancelableTask? = null
    private var flowViewTask: CancelableTask? = null
    private var floorPlanTask: CancelableTask? = null

    private val tableListener: TableDataStore.TableListener = object : TableDataStore.TableListener {

        // Only a different TableData triggers work; reconnectAll re-reads the store and schedules
        // a full refresh, then MQTT is restarted with the new table data.
        override fun onTableChanged(newTableData: TableData) {
            if (tableData != newTableData) {
                tableData = newTableData
                reconnectAll()
                FlowMqttHelper.getInstance().start(authData, tableData)
            }
        }
    }

    private val connectionListener: NetworkMonitor.NetworkListener = NetworkMonitor.NetworkListener { isConnected: Boolean, macAddr: String?, ipAddr: String? ->
        onConnectionChanged(isConnected, macAddr, ipAddr)
    }

    private val authListener: AuthHelper.AuthListener = object : AuthHelper.AuthListener {

        // Non-empty auth is applied through mainHandler, so authData and the refresh it triggers
        // run on the same looper as the polling tasks; empty auth retries login after 5 seconds.
        override fun onAuthChanged(newAuthData: AuthData) {
            if (!authListening) return
            if (newAuthData != AuthData.EMPTY) {

                LOG("updateAuthData ~ authData updated")

                mainHandler.post {
                    authData = newAuthData
                    reconnectAll()
                    FlowMqttHelper.getInstance().start(authData, tableData)
                }
            } else {
                scheduleAuthRefresh(5000)
            }
        }
    }

    private val mqttListener: FlowMqttHelper.MessageListener = object : FlowMqttHelper.MessageListener {

        // MQTT data replaces peopleList wholesale and does not go through devicePeopleMap, unlike
        // the HTTP handlers.
        override fun onSensorDataUpdated(personData: List<HKPersonData>) {
            peopleList.clear()
            peopleList.addAll(personData)

            dispatchFlowResult(true)
        }

        override fun onNoPermission() {
            scheduleAuthRefresh(5000)
        }

        // On disconnect HTTP polling starts at once; on connect the in-flight device requests and
        // the pending 10-second poll are cancelled.
        override fun onConnectionChanged(connected: Boolean) {
            mqttConnected = connected
            LOG("MQTT connection state changed: $connected")
            if (!connected) {
                LOG("MQTT disconnected, start HTTP polling")
                pollHkPerson()
            } else {
                cancelPeopleRequests()
                mainHandler.removeCallbacks(hkPersonTask)
                LOG("MQTT connected, cancel HTTP polling")
            }
        }
    }

    /**
     * Kept as fields so removeCallbacks finds the same instance; each schedule method removes
     * before posting, so at most one copy of each task is pending.
     */
    private val authRefreshTask: Runnable = Runnable {
        refreshAuth()
    }
    private val imgFileTask: Runnable = Runnable {
        runImgFileTask()
    }
    private val hkPersonTask: Runnable = Runnable {
        runHkPersonTask()
    }
    private val peopleFlowTask: Runnable = Runnable {
        runPeopleFlowTask()
    }

    init {

        authManager = AuthHelper.instance
        mainHandler = Handler(Looper.getMainLooper())
        resultBuilder = AreaClassifier()

        subscription = NetworkMonitor.getInstance()
    }

    private fun LOG(msg: String) {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, null, msg)
        }
    }

    private fun LOG_ERROR(msg: String) {
        if (Logger.isLoggable(TAG, 6)) {
            Logger.e(TAG, null, msg)
        }
    }

    /**
     * 将区域与人流数据分类后生成 JSON，并通知监听者。
     */
    private fun dispatchFlowResult(isSuccess: Boolean) {
        // Use the floor-plan URL saved by an earlier run until the StoreByCode request answers.
        if (imgUrl.length == 0) {
            val floorPlanUrl: String = FloorPlanCache.load()
            if (floorPlanUrl.length > 0) {
                imgUrl = floorPlanUrl
            }
        }
        val result: AreaClassificationResult = resultBuilder.classify(areaList, peopleList)

        // The classification is serialized with Gson and re-parsed into a JSONObject so it nests
        // under "data" as an object rather than an escaped string; the output looks like
        // {"imgUrl":"…","data":{…},"shopName":"…","code":200}.
        val dataJson: String = gson.toJson(result)
        val resultJson = JSONObject()

        val json = JSONObject(dataJson)

        resultJson.put("imgUrl", imgUrl)
        resultJson.put("data", json)
        // With null tableData, org.json's put with a null value removes the key, so shopName is
        // left out.
        resultJson.put("shopName", tableData?.shopName)
        // 500 marks a failed request or lost network, but the cached areas and people are still
        // sent with it.
        if (isSuccess) {
            resultJson.put("code", 200)
        } else {
            resultJson.put("code", 500)
        }

        notifyListeners(resultJson.toString())
    }

    /**
     * 处理接口返回的错误码，401 时触发鉴权刷新。
     */
    private fun handleResponseError(error: NetCoreException) {
        // Only 401 is handled; other errors rely on the next scheduled poll.
        if (error.code == 401) {
            scheduleAuthRefresh(5000)
        }
    }

    /**
     * 启动时若已有缓存数据，先推送一次结果。
     */
    private fun flushPendingUpdate() {
        // Called from start() after tableData is read, to replay data kept from a previous run; a
        // first start with nothing cached pushes nothing.
        if (started && (peopleList.size > 0 || areaList.size > 0 || imgUrl.length > 0)) {
            dispatchFlowResult(true)
        }
        started = false
    }

    private fun fetchImgFile() {
        // Shows the cached floor plan right away, once, while imgUrl is still empty.
        if (imgUrl.length == 0) {
            val floorPlanUrl: String = FloorPlanCache.load()
            if (floorPlanUrl.length > 0) {
                imgUrl = floorPlanUrl
                dispatchFlowResult(true)
            }
        }

        var shopCode: String? = null
        // When the base URL contains this prefix a fixed shop code replaces the table's; otherwise
        // a missing shop code ends the loop until the next reconnectAll or start.
        if (API_DATA_BASE.contains("192.168.")) {
            shopCode = "136299"
        } else {
            shopCode = tableData?.shopCode
            if (shopCode == null || shopCode.isEmpty()) {
                LOG("getImgFile ~ mTableData is null")
                return
            }
        }
        // Without auth the loop is not rescheduled; loadAuthAsync leads to authListener, whose
        // reconnectAll restarts it.
        if (authData == AuthData.EMPTY) {
            authManager.loadAuthAsync()
            LOG_ERROR("getImgFile ~ mAuthData is null")
            return
        }

        val token: String = authData.token!!
        requestFloorPlan(shopCode, token)

        // 1000 * 60 * 5 = 300000 ms, so the floor plan is refreshed every 5 minutes.
        scheduleImgFile(1000 * 60 * 5L)
    }

    private fun scheduleImgFile(delayMs: Long) {
        mainHandler.removeCallbacks(imgFileTask)
        mainHandler.postDelayed(imgFileTask, delayMs)
    }

    private fun runImgFileTask() {
        fetchImgFile()
    }

    private fun scheduleHkPersonPoll(delayMs: Long) {
        mainHandler.removeCallbacks(hkPersonTask)
        mainHandler.postDelayed(hkPersonTask, delayMs)
    }

    private fun runHkPersonTask() {
        pollHkPerson()
    }

    private fun schedulePeopleFlowPoll(delayMs: Long) {
        mainHandler.removeCallbacks(peopleFlowTask)
        mainHandler.postDelayed(peopleFlowTask, delayMs)
    }

    private fun runPeopleFlowTask() {
        pollPeopleFlowView()
    }

    /**
     * 网络状态变化时推送一次结果，断网时 code 为 500。
     */
    private fun onConnectionChanged(isConnected: Boolean, macAddr: String?, ipAddr: String?) {
        // Any network change re-sends the cached result, with code 500 while offline.
        if (isConnected) {
            dispatchFlowResult(true)
        } else {
            dispatchFlowResult(false)
        }
    }

    /**
     * 请求店铺区域数据。
     */
    private fun requestFlowView(shopCode: String, token: String) {
        // Cancel the earlier store-areas request so only the newest response updates areaList.
        if (flowViewTask != null) flowViewTask!!.cancel()
        flowViewTask =StoreAreasApi(shopCode, token).makeRequest({data: String?, error: NetCoreException? -> this.onFlowViewResponse(data, error) }, App.bgTask, ApiRequest.defaultPolicy)
    }

    /**
     * 处理 StoreAreas 响应：成功刷新区域列表并推送给分析器，失败走统一错误处理。
     */
    private fun onFlowViewResponse(data: String?, error: NetCoreException?) {
        flowViewTask = null
        // Failure keeps the old areaList and sends it with code 500.
        error?.let { error ->
            LOG_ERROR("onFlowViewApi ~ error : " + error.message + "or" + error.detail)
            dispatchFlowResult(false)
            handleResponseError(error)
            return
        }

        val type = AreaViewDataListType().getType()
        // Gson returns null for null or empty input, in which case areaList is left unchanged and
        // nothing is sent.
        val areaViewList = gson.fromJson<MutableList<AreaViewData
                >>(data, type) ?: return
        areaList.clear()
        areaList.addAll(areaViewList)

        dispatchFlowResult(true)
    }

    /**
     * 无 MQTT 时轮询海康人流并同步振通传感器数据。
     */
    private fun pollHkPerson() {
        // Stops this loop while MQTT is up; the MQTT disconnect callback restarts it.
        if (mqttConnected) {
            LOG("onHkPersonFlow ~ MQTT connected, skip HTTP polling")
            return
        }

        var shopCode: String? = null
        if (API_DATA_BASE.contains("192.168.")) {
            shopCode = "136299"
        } else {
            shopCode = tableData?.shopCode
            if (shopCode == null || shopCode.isEmpty()) {
                LOG("onHkPersonFlow ~ mTableData is null")
                return
            }
        }
        if (authData == AuthData.EMPTY) {
            authManager.loadAuthAsync()
            LOG_ERROR("onHkPersonFlow ~ mAuthData is null")
            return
        }

        // Both device sources use the same shop code and token in one round.
        var token: String = authData.token!!
        requestHkPersonFlow(shopCode, token)

        token = authData.token!!
        requestZhenTongDevices(shopCode, token)

        // Reschedules every 10000 ms; the early returns above skip this, pausing the loop.
        scheduleHkPersonPoll(1000 * 10L)
    }

    /**
     * 请求海康人流数据（HTTP 轮询）。
     */
    private fun requestHkPersonFlow(shopCode: String, token: String) {
        if (peopleTask != null) peopleTask!!.cancel()
        peopleTask =PeopleFlowApi(shopCode, token)
            .makeRequest({data: String?, error: NetCoreException? -> onHkPersonResponse(data, error) }, App.bgTask, ApiRequest.defaultPolicy)
    }

    /**
     * 处理海康人流 HTTP 响应：维护设备缓存并触发合并。
     */
    private fun onHkPersonResponse(data: String?, error: NetCoreException?) {
        peopleTask = null
        error?.let { error ->
            dispatchFlowResult(false)
            handleResponseError(error)
            return
        }

        try {
            val type = HKPersonDataListType().getType()
            val newList = gson.fromJson<MutableList<HKPersonData>
                    >(data, type)

            // Null data makes newList!! throw; the catch below logs it and nothing is sent.
            for (person in newList!!) {
                val hkCode: String? = person.hk_store_code
                val desktopCode: String? = person.type
                // A record is kept if it has either hk_store_code or type, and it also needs a
                // device serial to be keyed.
                if ((hkCode == null || hkCode.length <= 0) && (desktopCode == null || desktopCode.length <= 0)) {
                    continue
                }
                val deviceKey: String? = person.device_serial
                if (deviceKey == null || deviceKey.length == 0) continue
                devicePeopleMap.put(deviceKey, person)
            }

            // Rebuild from the merged map so HK and ZhenTong entries are sent together.
            peopleList.clear()
            peopleList.addAll(devicePeopleMap.values)

            dispatchFlowResult(true)
        } catch (e: Exception) {

            LOG_ERROR("onPeopleApi ~ error = $e")
        }
    }

    /**
     * 定期刷新店铺区域数据。
     */
    private fun pollPeopleFlowView() {
        // Same shop-code and auth checks as pollHkPerson, on a 5-minute cycle.
        var shopCode: String? = null
        if (API_DATA_BASE.contains("192.168.")) {
            shopCode = "136299"
        } else {
            shopCode = tableData?.shopCode
            if (shopCode == null || shopCode.isEmpty()) {
                LOG("onPeopleFlowView ~ mTableData is null")
                return
            }
        }
        if (authData == AuthData.EMPTY) {
            authManager.loadAuthAsync()
            LOG_ERROR("onPeopleFlowView ~ mAuthData is null")
            return
        }

        val token: String = authData.token!!
        requestFlowView(shopCode, token)
        schedulePeopleFlowPoll(1000 * 60 * 5L)
    }

    /**
     * 拉取平面图地址（StoreByCode）。
     */
    private fun requestFloorPlan(shopCode: String, token: String) {
        // Cancel any earlier request so a stale floor-plan answer cannot overwrite imgUrl.
        if (floorPlanTask != null) {
            floorPlanTask!!.cancel()
        }
        floorPlanTask =
            StoreByCodeApi(shopCode, token).makeRequest({ data: String?, error: NetCoreException? ->
                this.onFloorPlanResponse(
                    data,
                    error
                )
            }, App.bgTask)
    }

    /**
     * 处理 StoreByCode 响应，解析平面图 URL、缓存并立刻刷新上层。
     */
    private fun onFloorPlanResponse(data: String?, error: NetCoreException?) {
        floorPlanTask = null
        error?.let { error ->
            dispatchFlowResult(false)
            handleResponseError(error)
            return
        }

        // getString throws JSONException when floorPlanUrl1 is absent; the response is then logged
        // and ignored. The value is appended to IMG_BASE_URL, so "/p/1.png" becomes "<base>/p/1.png".
        val floorPlanUrl = try {
            val json = JSONObject(data)
            json.getString("floorPlanUrl1")
        } catch (e: JSONException) {
            LOG_ERROR("onStoreByCode ~ error = $e")
            return
        }
        // Saved to FloorPlanCache so the next start can show the plan before this request
        // completes.
        imgUrl = IMG_BASE_URL + floorPlanUrl
        FloorPlanCache.save(imgUrl)

        dispatchFlowResult(true)
    }

    /**
     * 请求振通人流传感器数据枚舉。
     */
    private fun requestZhenTongDevices(shopCode: String, token: String) {
        if (zhenTongTask != null) zhenTongTask!!.cancel()
        zhenTongTask =
            ZhenTongSensorApi(shopCode, token).makeRequest({ data: String?, error: NetCoreException? ->
                this.onZhenTongResponse(
                    data,
                    error
                )
            }, App.bgTask, ApiRequest.defaultPolicy)
    }

    /**
     * 处理振通人流传感器数据枚舉响应：更新人流缓存并触发合并。
     */
    private fun onZhenTongResponse(data: String?, error: NetCoreException?) {
        zhenTongTask = null
        error?.let { error ->
            dispatchFlowResult(false)
            handleResponseError(error)
            return
        }

        try {
            val type = ZhenTongDeviceDataListType().getType()
            val zhenTongList = gson.fromJson<MutableList<ZhenTongDeviceData
                    >>(data, type)

            // Each ZhenTong device becomes an HKPersonData marked "zhenTong", keyed by deviceId;
            // an id equal to an HK device serial replaces that entry.
            for (device in zhenTongList!!) {
                val zhenTongCode: String? = device.deviceId
                if (zhenTongCode == null || zhenTongCode.length == 0) continue
                devicePeopleMap.put(
                    zhenTongCode, HKPersonData(
                        "zhenTong",
                        zhenTongCode, device.deptId, device.personCount, device.timestamp
                    )
                )
            }

            peopleList.clear()
            peopleList.addAll(devicePeopleMap.values)

            dispatchFlowResult(true)
        } catch (e: Exception) {

            LOG_ERROR("onZhenTongApi ~ error = $e")
        }
    }

    /**
     * 桌台或鉴权数据变化时，刷新桌台数据与设备信息并重新拉取。
     */
    private fun reconnectAll() {
        // Reads tableData from the store again rather than trusting the listener argument, then
        // updates the auth device info.
        val tableDataStore: TableDataStore = TableDataStore.getInstance()
        tableData = tableDataStore.getTableData()

        var shopCode: String? = null
        if (API_DATA_BASE.contains("192.168.")) {
            shopCode = "136299"
        } else {
            shopCode = tableData?.shopCode
            if (shopCode == null || shopCode.length == 0) {
                LOG_ERROR("reConnectApiAll ~ mTableData is null")
                return
            }
        }
        val sessionKey: String = tableDataStore.getScreenId()
        authManager.setDeviceInfo(sessionKey, shopCode)

        // Posted so the refresh runs after the current callback finishes, on the main looper.
        mainHandler.post { this.refreshAllFlows() }
    }

    /**
     * 触发一轮完整刷新，MQTT 已连接时跳过海康轮询。
     */
    private fun refreshAllFlows() {
        // Device counts are polled over HTTP only without MQTT; areas and floor plan are always
        // refreshed.
        if (!mqttConnected) {
            pollHkPerson()
        }
        pollPeopleFlowView()
        fetchImgFile()
    }

    /**
     * 排程鉴权刷新任务。
     */
    private fun scheduleAuthRefresh(delayMs: Long) {
        mainHandler.removeCallbacks(authRefreshTask)
        mainHandler.postDelayed(authRefreshTask, delayMs)
    }

    private fun refreshAuth() {
        authManager.prepareLogin()
    }

    private fun cancelPeopleRequests() {
        peopleTask?.cancel()
        zhenTongTask?.cancel()
    }

    private fun cancelFlowViewRequest() {
        flowViewTask?.cancel()
    }

    private fun cancelFloorPlanRequest() {
        floorPlanTask?.cancel()
    }

    /**
     * 启动人流助手：注册监听、获取鉴权、加载平面图与首轮拉取。
     */
    fun start() {
        // Must be set before flushPendingUpdate, which reads and then clears it.
        started = true

        subscription.addListener(connectionListener)

        val dataStore: TableDataStore = TableDataStore.getInstance()
        dataStore.addListener(tableListener)

        tableData = dataStore.getTableData()
        sessionKey = dataStore.getScreenId()

        flushPendingUpdate()

        // Enabled before the listener is registered so an immediate auth callback is not dropped.
        authListening = true
        authManager.setListener(authListener)
        // Use whatever auth the manager already holds; null becomes EMPTY, and the polls below
        // then wait for loadAuthAsync.
        authData = authManager.authData ?: AuthData.EMPTY

        // With the prefixed base URL fixed values are used; otherwise the screen id and shop code
        // go in, with empty strings when absent.
        if (API_DATA_BASE.contains("192.168.")) {
            authManager.setDeviceInfo("136299", "20329529")
        } else {
            val tableShopCode: String? = tableData?.shopCode
            authManager.setDeviceInfo(
                sessionKey ?: "", if (tableShopCode != null) tableShopCode else ""
            )
        }
        authManager.loadAuthAsync()

        // Registered before the first poll so a connection change during the round updates
        // mqttConnected.
        FlowMqttHelper.getInstance().setListener(mqttListener)

        if (!mqttConnected) {
            pollHkPerson()
        }
        pollPeopleFlowView()
        fetchImgFile()
    }

    /**
     * 停止人流助手：注销监听、清空任务，缓存数据保留。
     */
    fun stop() {
        // Cached lists, the device map and imgUrl are kept so a later start can replay them
        // through flushPendingUpdate.
        this.started = false
        authListening = false

        subscription.removeListener(connectionListener)

        FlowMqttHelper.getInstance().setListener(null)

        // Drops every pending runnable on mainHandler, including posted auth updates and
        // refreshAllFlows.
        mainHandler.removeCallbacksAndMessages(null)
        cancelPeopleRequests()
        cancelFlowViewRequest()
        cancelFloorPlanRequest()

        TableDataStore.getInstance().removeListener(tableListener)
    }

    /**
     * 彻底销毁资源：包含 MQTT 断连、状态重置。
     */
    fun destroy() {
        // mqttConnected is reset so the next start polls device counts over HTTP until MQTT
        // reconnects.
        stop()
        FlowMqttHelper.getInstance().stop()
        mqttConnected = false
    }

    @Throws(JSONException::class)
    fun notifyListeners(peopleFlow: String) {
        for (listener in listeners) {
            listener.onPeopleFlow(peopleFlow)
        }
    }

    fun removeListener(listener: OnPeopleFlowListener) {
        listeners.remove(listener)
    }

    fun addListener(listener: OnPeopleFlowListener) {
        // Duplicates are skipped, so a listener is notified once per result even if added twice.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * Declared last but only read from methods, so it is initialized before any call reaches it.
     */
    private val listeners: MutableList<OnPeopleFlowListener
            > = ArrayList()
}
