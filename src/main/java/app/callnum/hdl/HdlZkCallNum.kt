/*
 * Polls a call-number HTTP endpoint every five seconds and listens for JSON UDP broadcasts on port
 * 8999, turning both into call-list notifications. Startup builds an HDLDeviceBody from three
 * config objects and checks that the screen name contains "call". It then posts the first poll
 * message to a main-looper Handler, which re-queues the poll after each request. HTTP bodies are
 * deduplicated against lastBroadcast and UDP lists against callList, so only changed data reaches
 * notifyNewCall. A 401 or 403 triggers a device login, and requests made meanwhile wait in
 * pendingBodies until the login succeeds.
 */
package app.callnum.hdl

import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import android.os.Handler
import android.os.Message
import app.screen.ScreenClient2
import app.util.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.Status
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import com.dorsazo.pos.schedule.model.bean.AuthData
import app.net.api.DeviceRegisterApi
import com.dorsazo.callnum.keruyun.menu.TokenStore
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class HdlZkCallNum : CallnumModule("HDLZT", "bigsmall",
    1, "hdldpdcall_call") {
    /**
     * Supplies the screen info used by startGetMenu and the config info read by readCallConfig.
     */
    private val configManager: ScreenClient2 = ScreenClient2.getInstance()
    /**
     * Guards only lastBroadcast; updateCallList synchronizes on the callList instance instead.
     */
    private val lock = Any()
    /**
     * Raw text of the last HTTP response that was forwarded. It is stored only after parsing as a
     * JSON array, and the UDP path reuses it as its "data" array. Empty means no HTTP data yet.
     */
    private var lastBroadcast = ""
    /**
     * Last call list accepted from UDP, compared by equality so repeated broadcasts are dropped.
     */
    private val callList = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Used on the receiver's IO coroutine to parse datagrams.
     */
    private val broadcastGson =Gson()

    /**
     * Shape of one UDP datagram, with SerializedName mapping the snake_case JSON keys. Only
     * messageType and callList affect handling; the other fields are only logged or ignored.
     */
    data class BroadcastData(
        @SerializedName("version")
        val version: String,
        @SerializedName("timestamp")
        val timestamp: Long,
        @SerializedName("message_type")
        val messageType: String,
        @SerializedName("call_list")
        val callList: List<String>,
        @SerializedName("total_count")
        val totalCount: Int
    )

    // 群、品牌、门店
    data class HDLDeviceBody(
        val groupCode: String,
        val brandCode: String,
        val shopCode: String
    )

    /**
     * Parses login responses into AuthData and serializes AuthData for TokenStore.
     */
    private val authGson = Gson()
    /**
     * Taken from screen info in startGetMenu and passed as both arguments of DeviceRegisterApi.
     */
    private var shopId: String = ""
    /**
     * Sent with every call request. Set by a successful login and emptied by a failed one.
     */
    private var token: String = ""
    /**
     * Requests to replay after login. Because HDLDeviceBody is a data class, the contains checks
     * compare field by field, so the same shop is never queued twice.
     */
    private val pendingBodies = java.util.ArrayList<HDLDeviceBody>()
    /**
     * True from the start of a reauth login until onLoginResponse; while set, requestCallApi
     * queues instead of sending.
     */
    private var loggingIn = false
    /**
     * Number of reauth logins since the last successful call, capped at two.
     */
    private var retryCount = 0
    /**
     * Each request or login cancels the previous task held in these fields before replacing it.
     */
    private var callTask: CancelableTask? = null
    private var refreshTask: CancelableTask? = null
    private var loginTask: CancelableTask? = null

    /**
     * Accepts a NetCoreException with code 401 or 403. Any other exception counts only if its
     * cause is a NetCoreException and its message text is "401" or "403". Example: a code of 500
     * gives false, so the error is reported rather than triggering a login.
     */
    private fun isAuthError(e: Exception): Boolean {
        return if (e is NetCoreException) {
            e.code == 401 || e.code == 403
        } else {
            e.cause is NetCoreException && (e.message == "401" || e.message == "403")
        }
    }

    /**
     * Example: the first auth error makes retryCount 1 and logs in. A second one before any
     * success makes it 2. A third posts notifyRetryLimit, drops the body and resets the count, so
     * the next auth error starts over. If a login is already running, the body is only queued.
     */
    private fun retryAfterReauth(body: HDLDeviceBody) {
        if (loggingIn) {
            if (!pendingBodies.contains(body)) pendingBodies.add(body)
            return
        }
        if (retryCount < 2) {
            retryCount += 1
            loggingIn = true
            // Notifications are posted so status changes go out on the main looper whatever thread
            // delivered the response.
            getHandler().post { notifyTokenExpired() }
            // Queued before login starts, so a successful login replays this body.
            if (!pendingBodies.contains(body)) pendingBodies.add(body)
            login { success -> onLoginResult(success) }
        } else {
            getHandler().post { notifyRetryLimit() }
            retryCount = 0
        }
    }

    /**
     * Success replays every queued request; failure discards them, and polling supplies fresh
     * ones.
     */
    private fun onLoginResult(success: Boolean) {
        if (success) {
            getHandler().post { notifyLoginOk() }
            sendPendingCalls()
        } else {
            getHandler().post { notifyLoginFailed() }
            pendingBodies.clear()
        }
    }

    /**
     * The body must parse as a JSON array or it is reported and dropped. Identical text is not
     * forwarded again. An empty "call_list" marks this as the HTTP path, whereas the UDP path
     * fills it.
     */
    private fun handleApiResponse(res: String) {
        if (res.isEmpty()) return
        val resJsonArray = try { JSONArray(res) } catch (e: Exception) { reportRequestError("callApi", e); return }
        if (updateLastBroadcast(res)) {
            val resJson = JSONObject()
            resJson.put("data", resJsonArray)
            resJson.put("call_list", "")
            getHandler().post { notifyApiCalls(resJson) }
        }
    }

    /**
     * Stops any running receiver, then starts a new one after 1000 ms on the handler.
     */
    private fun startUdpListener() {
        stopUdpReceiver()
        getHandler().postDelayed({
            startUdpReceiver()
        }, 1000)
    }

    // UDP广播相关方法
    private var udpReceiver: UdpReceiver? = null


    /**
     * The receiver callback runs on an IO coroutine, so the data is handed to the main looper as a
     * MSG_HANDLE_BROADCASTDATA message.
     */
    private fun startUdpReceiver() {
        udpReceiver = UdpReceiver().apply {
            start(8999) { data ->
                getHandler().obtainMessage(MSG_HANDLE_BROADCASTDATA, data).sendToTarget()
            }
        }
        notifyStateChange(Status.info("启动UDP广播接收，端口：8999"))
    }

    /**
     * Also reached from startUdpListener, so this status is reported even when nothing was
     * running.
     */
    private fun stopUdpReceiver() {
        udpReceiver?.stop()
        udpReceiver = null
        notifyStateChange(Status.info("停止UDP广播接收"))
    }

    // 收到UDP广播时调用该方法
    private fun handleBroadcast(data: BroadcastData) {
        // Runs on the main looper via handleMessage2. Only "call" messages with a non-empty list
        // are used, and an unchanged list returns early. The result carries both the last HTTP
        // array and the broadcast list.
        try {
            Logger.debug("HDLZKCallNum", "收到UDP广播数据: version=${data.version}, type=${data.messageType}, calls=${data.callList}")

            if (data.messageType == "call" && data.callList.isNotEmpty()) {
                // 检查数据是否有变化
                if (!updateCallList(data.callList)) return
                val lastBroadcastx = getLastBroadcast()
                val resJson = JSONObject()
                // Safe to reparse, since lastBroadcast is stored only after a successful JSONArray
                // parse.
                resJson.put("data", if (lastBroadcastx.isNotEmpty()) JSONArray(lastBroadcastx) else JSONArray())
                resJson.put("call_list", JSONArray(data.callList))

                // 在UI线程中更新
                getHandler().post {
                    notifyStateChange(Status.info("UDP广播更新呼叫列表: ${data.callList}"))
                    notifyNewCall(resJson)
                }
            } else {
                Logger.debug("HDLZKCallNum", "UDP广播数据不是call类型或callList为空，忽略处理")
            }
        } catch (e: Exception) {
            Logger.errorFormat("HDLZKCallNum", "处理UDP广播数据失败", e)
            notifyStateChange(Status.info("处理广播数据失败: ${e.message}"))
        }
    }

    // UDP接收器类
    inner class UdpReceiver {
        /**
         * Held so stop() can close it from another thread, which makes a blocked receive throw.
         */
        private var socket: DatagramSocket? = null
        private var job: Job? = null
        /**
         * Read by the receive loop; stop() clears it first.
         */
        private var isRunning = false

        /**
         * Ignored while running. Otherwise stop() clears any previous socket and job before a new
         * IO coroutine binds the port.
         */
        fun start(port: Int, onDataReceived: (BroadcastData) -> Unit) {
            if (isRunning) {
                Logger.debug("HDLZKCallNum", "UDP接收器已经在运行")
                return
            }

            // 确保之前的socket已关闭
            stop()

            isRunning = true
            job = CoroutineScope(Dispatchers.IO).launch {
                var retry = false
                try {
                    // 创建UDP socket，启用广播接收；离开 use 时自动关闭
                    DatagramSocket(port).also { socket = it }.use { udpSocket ->
                        udpSocket.apply {
                            reuseAddress = true

                            broadcast = true  // 启用广播接收
                            // The 5000 ms timeout makes receive return periodically, so the loop
                            // can re-check isRunning and isActive.
                            soTimeout = 5000  // 设置接收超时，便于检查 isRunning 状态
                        }
                        Logger.debug("HDLZKCallNum", "UDP接收器开始监听端口: $port")

                        // A datagram longer than 1024 bytes is truncated to the buffer. The
                        // cut-off JSON then fails to parse and lands in the generic catch below.
                        val buffer = ByteArray(1024)
                        while (isActive && isRunning) {
                            try {
                                // A fresh packet each pass resets its length to the full buffer
                                // size.
                                val packet = DatagramPacket(buffer, buffer.size)
                                udpSocket.receive(packet)

                                // 解析接收到的数据
                                val responseData = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                                if (responseData.isNotEmpty()) {
                                    Logger.debug("HDLZKCallNum", "收到UDP原始数据: $responseData")
                                    val broadcastData = broadcastGson.fromJson(
                                        responseData,
                                        BroadcastData::class.java
                                    )
                                    onDataReceived(broadcastData)
                                }
                            } catch (e: SocketTimeoutException) {
                                // 超时是正常的，继续循环检查 isRunning
                                continue
                            } catch (e: Exception) {
                                // After stop() closes the socket, receive throws, but isRunning is
                                // already false, so nothing is logged and the loop exits.
                                if (isRunning) {  // 只有在运行状态下才记录错误
                                    Logger.errorFormat("HDLZKCallNum", "UDP接收错误", e)
                                    delay(1000)  // 错误后短暂延迟
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reached when binding fails, for example when the port is in use. The failure
                    // is reported, the coroutine waits three seconds, and it retries only if
                    // stop() was not called meanwhile.
                    Logger.errorFormat("HDLZKCallNum", "UDP socket创建失败", e)
                    getHandler().post {
                        notifyStateChange(Status.info("UDP监听启动失败: ${e.message}"))
                    }
                    // 如果socket创建失败，稍后重试
                    delay(3000)
                    retry = isRunning
                } finally {
                    // 在这里重置，因为不管是正常停止还是异常停止，都需要清除引用
                    socket = null
                    isRunning = false
                    Logger.debug("HDLZKCallNum", "UDP接收器停止运行")
                }
                if (retry) {
                    start(port, onDataReceived)
                }
            }

        }

        /**
         * Clears the flag before closing the socket, so the exception from the interrupted receive
         * is not logged. The job is cancelled as well, although a blocking receive is unblocked by
         * the close.
         */
        fun stop() {
            isRunning = false  // 首先标记停止
            try {
                socket?.close()
            } catch (e: Exception) {
                Logger.errorFormat("HDLZKCallNum", "关闭socket时出错", e)
            }
            socket = null
            job?.cancel()
            job = null
            Logger.debug("HDLZKCallNum", "UDP接收器停止命令已发送")
        }
    }

    /**
     * Read under the same lock as updateLastBroadcast, because handleBroadcast and
     * handleApiResponse may run on different threads.
     */
    private fun getLastBroadcast(): String {
        synchronized(lock) {
            return lastBroadcast
        }
    }

    /**
     * Returns true only when the text differs, storing it. Example: "[1]" followed by "[1]" gives
     * true, then false.
     */
    private fun updateLastBroadcast(msg:String): Boolean {
        synchronized(lock) {
            if(lastBroadcast == msg)
            {
                return false
            }
            lastBroadcast = msg
            return true
        }
    }

    /**
     * List equality is ordered and element-wise, so ["A1","A2"] after ["A2","A1"] counts as a
     * change.
     */
    private fun updateCallList(msglist:List<String>): Boolean {
        synchronized(callList) {
            if(callList == msglist)
            {
                return false
            }
            callList.clear()
            callList.addAll(msglist)
            return true
        }
    }

    /**
     * Created lazily on the main looper. onTeardown sets it to null, so the next getHandler builds
     * a fresh one.
     */
    private var handler: Handler? = null

    private var config: JSONObject? = null

    private fun getHandler(): Handler {
        if (handler == null) {
            handler = Handler(
                App.requireContext().getMainLooper(),
                Handler.Callback { msg -> handleMessage2(msg)}
            )
        }
        return handler!!
    }
    /**
     * The poll case removes duplicate poll messages, sends one request and schedules the next poll
     * in 5000 ms with the same payload. This keeps exactly one poll chain alive. Returning true
     * marks every message as handled.
     */
    private fun handleMessage2(msg: Message):Boolean{
        when (msg.what) {
            MSG_GET_HDLZKMENU -> {
                getHandler().removeMessages(MSG_GET_HDLZKMENU)
                notifyStateChange(Status.info( "正在请求menu接口..."))
                val payload = msg.obj as HDLDeviceBody
                requestCallApi(payload)
                getHandler().sendMessageDelayed(getHandler().obtainMessage(MSG_GET_HDLZKMENU, payload),GET_HDLZKMENU_INTERVAL_MS)
            }
            MSG_HANDLE_BROADCASTDATA -> {
                val broadcastData = msg.obj as? BroadcastData
                if (broadcastData != null) {
                    //收到UDP广播，立即处理
                    handleBroadcast(broadcastData)
                }
            }
        }
        return true
    }

    /**
     * Uses the exception message when present, otherwise its toString.
     */
    private fun reportRequestError(apiName: String, err: Exception) {
        notifyStateChange(Status.info("${apiName}接口请求失败，失败原因：${err.message ?: err.toString()}"))
        Logger.errorFormat("HDLZKCallNum", "$apiName error", err)
    }

    /**
     * find matches anywhere in the name, ignoring case: "Front-CALL-2" passes, "Menu" fails, and
     * null or empty fails.
     */
    private fun validateScreenName(name: String?): Boolean {
        return !name.isNullOrEmpty() && CALL_PATTERN.matcher(name).find()
    }

    /**
     * Keeps the token in memory for requests and persists the whole AuthData.
     */
    private fun updateAuthToken(data: AuthData) {
        val tokenVal = data.token.toString()
        token = tokenVal
        saveAuthToken(data)
    }

    private fun saveAuthToken(data: AuthData) {
        val tokenJson = authGson.toJson(data)
        TokenStore.saveToken(tokenJson)
    }

    /**
     * Logs only when Logger reports level 6 as loggable for this tag.
     */
    private fun logAuthError(err: NetCoreException?) {
        val msg = "onLoginApi ~ error = $err"
        if (Logger.isLoggable("HDLZKCallNum", 6)) {
            Logger.error("HDLZKCallNum", null, msg)
        }
    }

    override fun onReconfig(config: JSONObject) {
    }

    /**
     * Clears leftover messages before starting, so a repeated startup does not run two poll
     * chains.
     */
    override fun onStartup(config: JSONObject) {
        this.config = config
        getHandler().removeMessages(MSG_GET_HDLZKMENU)
        getHandler().removeMessages(MSG_HANDLE_BROADCASTDATA)
        startGetMenu()
    }

    override fun onTeardown() {
        getHandler().removeMessages(MSG_GET_HDLZKMENU)
        getHandler().removeMessages(MSG_HANDLE_BROADCASTDATA)
        stopGetMenu()
        // Drops everything else queued on the handler, including a pending startUdpReceiver
        // runnable and posted notifications.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    /**
     * Returns silently when config is incomplete or the screen name lacks "call". shopId is set
     * before the name check either way.
     */
    private fun startGetMenu() {
        val payload = readCallConfig() ?: return
        val screenInfo = configManager.getScreenInfo()
        val screenName: String? = screenInfo?.name
        shopId = screenInfo?.shopId?.toString() ?: ""
        if (!validateScreenName(screenName)) return
        notifyStateChange(Status.info("[菜单功能]配置成功,屏幕名称命名正确，正在请求菜单接口..."))
        // 立即发送一次菜单请求
        // 后续按周期循环调用菜单接口
        getHandler().removeMessages(MSG_GET_HDLZKMENU)
        val msg = getHandler().obtainMessage(MSG_GET_HDLZKMENU, payload)
        getHandler().sendMessage(msg)
        startUdpListener()
    }

    private fun stopGetMenu() {
        // Resets all shared state, so the next startup deduplicates and counts retries from
        // scratch.
        config = null
        getHandler().removeMessages(MSG_GET_HDLZKMENU)
        getHandler().removeMessages(MSG_HANDLE_BROADCASTDATA)
        getHandler().removeCallbacksAndMessages(null)
        callTask?.cancel()
        refreshTask?.cancel()
        callTask = null
        refreshTask = null
        stopUdpReceiver()
        synchronized(lock) {
            lastBroadcast = ""
        }
        callList.clear()
        loggingIn = false
        pendingBodies.clear()
        retryCount = 0
    }

    /**
     * Any earlier login task is cancelled. The request runs on App.bgTask with NO_RETRY, so a
     * failure comes straight back to onLoginResponse.
     */
    private fun login(callback: ((Boolean) -> Unit)?) {
        loginTask?.cancel()
        val request = DeviceRegisterApi(shopId, shopId)
        loginTask = request.makeRequest(
            { result, err -> onLoginResponse(callback, result, err) },
            App.bgTask,
            ApiRequest.NO_RETRY
        )
    }

    /**
     * Copies the list and clears it before replaying, so requests added during the replay are not
     * lost or sent twice.
     */
    private fun sendPendingCalls() {
        val snapshot = pendingBodies.toList()
        pendingBodies.clear()
        snapshot.forEach { requestCallApi(it) }
    }

    /**
     * While a login is running, the body is parked instead of sent with a token about to be
     * replaced. Otherwise any in-flight call is cancelled, so only the latest request's response
     * is handled.
     */
    private fun requestCallApi(body: HDLDeviceBody) {
        if (loggingIn) {
            if (!pendingBodies.contains(body)) pendingBodies.add(body)
            return
        }
        callTask?.cancel()
        callTask = CallNumberApi(token, body.groupCode, body.brandCode, body.shopCode).makeRequest(
            { result, err -> onCallApiResponse(body, result, err) }
        )
    }

    private fun onCallApiResponse(body: HDLDeviceBody, result: String?, err: NetCoreException?) {
        callTask = null
        when {
            err != null && isAuthError(err) -> retryAfterReauth(body)
            err != null -> reportRequestError("callApi", err)
            else -> {
                // A successful call restores the full reauth allowance.
                retryCount = 0
                handleApiResponse(result!!)
            }
        }
    }

    private fun notifyTokenExpired() {
        notifyStateChange(Status.info( "Token已过期，正在重新登录..."))
    }

    private fun notifyApiCalls(resJson: JSONObject) {
        notifyStateChange(Status.info("API接口更新呼叫列表"))
        notifyNewCall(resJson)
    }

    private fun notifyLoginOk() {
        notifyStateChange(Status.info("登录成功，重新执行等待的请求..."))
    }

    private fun notifyLoginFailed() {
        notifyStateChange(Status.error("登录失败，请检查网络配置"))
    }

    private fun notifyRetryLimit() {
        notifyStateChange(Status.error("Token过期，重试次数已达上限"))
    }

    /**
     * Login counts as failed on any error, an empty body or JSON that does not parse; failure
     * empties the token. loggingIn is cleared before the callback, so replayed requests are sent
     * rather than queued again.
     */
    private fun onLoginResponse(callback: ((Boolean) -> Unit)?, result: String?, err: NetCoreException?) {
        loginTask = null
        val authData = if (err == null && !result.isNullOrEmpty()) {
            try { authGson.fromJson(result, AuthData::class.java) } catch (e: Exception) { null }
        } else null
        val ok = authData != null
        if (authData != null) {
            updateAuthToken(authData)
        } else {
            logAuthError(err)
            token = ""
        }
        loggingIn = false
        callback?.invoke(ok)
    }

    private fun getCallConfig(): ConfigInfo? {
        return configManager.getConfigInfo() ?: run {
            Logger.error("callnum", "getCallConfig ~ configInfo is null")
            null
        }
    }

    /**
     * Returns null, after logging, when the key is absent or not a JSONObject.
     */
    private fun getRequiredCallConfigObj(info: ConfigInfo, key: String): JSONObject? {
        return info.get(key) ?: run {
            Logger.error("callnum", "getCallConfig ~ [$key] is null or not JSONObject")
            null
        }
    }

    /**
     * Checks group, brand and shop in that order; the first blank value is logged and yields null.
     */
    private fun validateConfigFields(
        groupCode: String,
        brandCode: String,
        shopCode: String
    ): HDLDeviceBody? {
        if (groupCode.isBlank()) {
            Logger.error("callnum", "getCallConfig ~ groupCode(partner_rootstoreid) is empty")
            return null
        }
        if (brandCode.isBlank()) {
            Logger.error("callnum", "getCallConfig ~ brandCode(entityid) is empty")
            return null
        }
        if (shopCode.isBlank()) {
            Logger.error("callnum", "getCallConfig ~ shopCode(entityid) is empty")
            return null
        }
        return HDLDeviceBody(groupCode, brandCode, shopCode)
    }

    /**
     * groupCode comes from rootgroup_info.partner_rootstoreid, brandCode from
     * hdldpdpinpaicall_call.entityid, and shopCode from hdldpdcall_call.entityid. optString
     * returns "" for a missing key, so an absent field ends at the blank checks.
     */
    protected fun readCallConfig(): HDLDeviceBody? {
        val info = getCallConfig() ?: return null
        val hdldpdpinpaicall = getRequiredCallConfigObj(info, "hdldpdpinpaicall_call") ?: return null
        val rootConfig = getRequiredCallConfigObj(info, "rootgroup_info") ?: return null
        val hdldpdcall = getRequiredCallConfigObj(info, "hdldpdcall_call") ?: return null

        val entityId = hdldpdpinpaicall.optString("entityid")
        val partnerRootStoreId = rootConfig.optString("partner_rootstoreid")
        val shopCode = hdldpdcall.optString("entityid")

        return validateConfigFields(partnerRootStoreId, entityId, shopCode)
    }

    companion object {
        private val CALL_PATTERN: Pattern = Pattern.compile("call", Pattern.CASE_INSENSITIVE)
        /**
         * Delay between the end of one poll and the next poll message.
         */
        private const val GET_HDLZKMENU_INTERVAL_MS: Long = 5000

        /**
         * Both message kinds are removed together on startup, stop and teardown.
         */
        private const val MSG_GET_HDLZKMENU = 34
        private const val MSG_HANDLE_BROADCASTDATA = 35
    }
}
