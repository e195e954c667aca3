/*
 * Keeps one OkHttp WebSocket to serverUrl alive, sends periodic PING heartbeats plus a one-time
 * CLIENT registration, and turns EVENT_CALL_ORDER_FINISHED messages into a small JSON result for
 * the registered listener. Control starts at connect(), and the anonymous WebSocketListener drives
 * everything after it. onOpen resets the backoff and starts the heartbeat on a single-thread
 * scheduler, onMessage parses and dispatches events, onFailure posts a delayed reconnect on the
 * main looper, and onClosing tears everything down through disconnect(). The scheduler, the
 * main-thread Handler and reconnectAttempts are shared by these paths, so disconnect() cancels the
 * heartbeat and pending reconnect posts before shutting the scheduler down.
 */
package com.dorsazo.callnum.Resto

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.screen.ScreenClient2
import app.util.Logger
import java.util.Collections
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class WebSocketClient(private val serverUrl: String) {

    private val tag = "WebSocketClient"
    private val gson = Gson()
    @Volatile
    private var pingCount = 0
    /**
     * Backoff multiplier for the reconnect delay; reset to 0 in onOpen and capped at 10 in
     * scheduleReconnect.
     */
    private var reconnectAttempts = 0

    private var webSocket: WebSocket? = null
    private val appState = ScreenClient2.getInstance()

    private val httpClient = OkHttpClient.Builder()
        .build()

    /**
     * A var because disconnect() shuts the executor down for good, and startHeartbeatTask() then
     * replaces it with a fresh one on the next open.
     */
    private var scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val scheduledTasks: MutableMap<String, ScheduledFuture<*>> =
        Collections.synchronizedMap(mutableMapOf())
    private val heartbeatIntervalSeconds = 60L
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reconnectDelayMs = 2000L

    /**
     * Receives order-finished results and is invoked on OkHttp's WebSocket reader thread, not the
     * main thread, so UI work inside it needs its own thread switch.
     */
    private var listener: ((JsonObject) -> Unit)? = null
    private var heartbeatFuture: ScheduledFuture<*>? = null

    /**
     * Lets the CLIENT registration go out once per connection; it is cleared in onOpen and set
     * after the first heartbeat sends it.
     */
    private val clientSent = AtomicBoolean(false)

    fun setListener(listener: (JsonObject) -> Unit) {
        this.listener = listener
    }

    /**
     * Linear backoff: attempts 1, 2, 3 give delays of 2000, 4000 and 6000 ms, topping out at 20000
     * ms once the counter reaches 10. The heartbeat is cancelled first so no pings go to a dead
     * socket while waiting.
     */
    private fun scheduleReconnect() {
        cancelHeartbeat()
        if (reconnectAttempts < 10) { // 重连延迟倍数最多增加到10
            reconnectAttempts++
        }
        val delay = reconnectDelayMs * reconnectAttempts
        Logger.debug(tag, "Attempting reconnect in $delay ms")
        // Posted on the main looper so that disconnect() can drop it with
        // removeCallbacksAndMessages; connect() itself only starts an asynchronous handshake.
        mainHandler.postDelayed({
            connect()
        }, delay)
    }

    /**
     * Builds the PING payload from the current screen id, a fresh message UUID, the wall-clock
     * millis and the default time-zone id, which is sent as zoneId.
     */
    private fun buildPingMessage() :String {
        val uuid = UUID.randomUUID().toString()
        val time = System.currentTimeMillis()
        val device = TimeZone.getDefault().id
        return ScreenClient2.getInstance().getScreenInfo()?.let {
            val psm = JsonObject().apply {
                addProperty("clientId", it.id)
                addProperty("messageId", uuid)
                addProperty("type", "PING")
                addProperty("deviceType", "2")
                addProperty("zoneId", device)
                addProperty("time", time.toString())
                addProperty("version", "1.285.9")
            }
            gson.toJson(psm)
        }.toString()
    }

    private val listeners = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.debug(tag, "WebSocket opened")
            // A successful handshake restarts the backoff from the first 2000 ms step and re-arms
            // the CLIENT message for this new connection.
            reconnectAttempts = 0
            clientSent.set(false)
            startHeartbeatTask()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.debug(tag, "WebSocket closing: $code / $reason")
            // Runs the full teardown, including the scheduler shutdown; no reconnect is scheduled
            // from this path.
            disconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.error(tag, "WebSocket failure: ${t.message}")
            // Failures only schedule a reconnect and do not shut the scheduler down, so the next
            // onOpen reuses it.
            scheduleReconnect()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
           // Parsing and any listener call finish before this log line, on the same reader thread.
           handleMessage(text)
            Logger.debug(tag, "Received message: $text")
        }
    }

    private fun handleEvent(eventType: String, root: JsonObject) {
        // Only EVENT_CALL_ORDER_FINISHED is acted on; any other eventType is logged and dropped.
        when (eventType) {
            "EVENT_CALL_ORDER_FINISHED" -> {
                handleOrderFinished(root)
            }
            else -> {
                Logger.debug(tag, "Received unknown eventType: $eventType")
            }
        }
    }

    /**
     * Expects {"body":{"eventType":...}}. A message whose body is missing, is not an object or
     * lacks eventType is logged and ignored. Only JSON syntax errors are caught here, because
     * handleOrderFinished catches its own failures.
     */
    private fun handleMessage(msg: String) {
        try {
            val root = gson.fromJson(msg, JsonObject::class.java)

            if (root.has("body") && root.get("body").isJsonObject) {
                val body = root.getAsJsonObject("body")
                if (body.has("eventType")) {
                    val eventType = body.get("eventType").asString
                    handleEvent(eventType, root)
                    return
                }
            }
            Logger.debug(tag, "Received message without valid eventType: $msg")

        } catch (e: JsonSyntaxException) {
            Logger.error(tag, "Error parsing JSON: ${e.message}")
        }
    }
    /**
     * 解析订单完成消息
     */
    private fun handleOrderFinished(root: JsonObject) {
        try {
            // 获取body中的data字段，可能是字符串也可能是JSON对象
            val body = root.getAsJsonObject("body")
            val dataElement = body.get("data")

            // data arrives either as an embedded JSON string, such as "{\"orderNo\":\"12\"}",
            // which is parsed a second time, or as an object used directly; anything else throws
            // into the catch below.
            val dataJson = when {
                // 如果data字段是字符串，需要解析它
                dataElement.isJsonPrimitive && dataElement.asJsonPrimitive.isString -> {
                    val dataString = dataElement.asString
                    gson.fromJson(dataString, JsonObject::class.java)
                }
                // 如果data字段已经是JSON对象
                dataElement.isJsonObject -> {
                    dataElement.asJsonObject
                }
                else -> {
                    throw JsonParseException("data field is not a valid JSON object or string")
                }
            }

            // 提取需要的字段
            val localOrderId = dataJson.get("localOrderId").asString
            val orderNo = dataJson.get("orderNo").asString
            val isClear = dataJson.get("clear").asBoolean

            // 创建回调对象
            val result = JsonObject().apply {
                addProperty("localOrderId", localOrderId)
                addProperty("orderNo", orderNo)
                addProperty("clear", isClear)
            }

            // 通过监听器返回结果
            listener?.invoke(result)

            Logger.debug(tag, "订单制作完成: localOrderId=$localOrderId, orderNo=$orderNo, isClear=$isClear")

        } catch (e: Exception) {
            Logger.error(tag, "解析订单完成消息失败: ${e.message}")
        }
    }

    private fun incrementPingCount() {
        pingCount++
    }

    /**
     * Builds the registration message. body.data is sent as a JSON string rather than a nested
     * object, which is the string form of data that handleOrderFinished also accepts on input.
     */
    private fun sendClientInfo() {
        try {
            val psm = appState.getScreenInfo()?.id.toString()
            val uuid = UUID.randomUUID().toString()
            val time = System.currentTimeMillis().toString()

            val jsonString = JsonObject().apply {
                addProperty("eventType", "EVENT_ONLINE_CLIENT_TYPE")
                addProperty("data", """{"deviceType":"9"}""")
                addProperty("success", true)
            }
            val initialPayload = JsonObject().apply {
                addProperty("type", "CLIENT")
                addProperty("clientId", psm)
                addProperty("deviceType","9")
                addProperty("time", time)
                addProperty("version", "1")
                addProperty("messageId", uuid)
                add("body", jsonString)
            }

            val json = gson.toJson(initialPayload)

            Logger.debug(tag, "Sending CLIENT message: $json")
            sendRaw(json)
        } catch (e: Exception) {
            Logger.error(tag, "Failed to send CLIENT message: ${e.message}")
        }
    }

    /**
     * Sends on the current socket; OkHttp queues the text and returns at once. When no socket has
     * been stored, it logs and schedules a reconnect instead of sending.
     */
    private fun sendRaw(message: String) {
        webSocket?.let {
            it.send(message)
        } ?: run {
            Logger.error(tag, "WebSocket is not connected")
            scheduleReconnect()
        }
    }

    private fun startHeartbeatTask() {
        if (scheduler.isShutdown) {
            scheduler = Executors.newSingleThreadScheduledExecutor()
        }
        // An initial delay of 0 sends the first PING right after onOpen. With a fixed delay, each
        // next run starts 60 s after the previous one finishes.
        heartbeatFuture = scheduler.scheduleWithFixedDelay({
            sendHeartbeat()
        }, 0, heartbeatIntervalSeconds, TimeUnit.SECONDS)
    }

    private fun sendHeartbeat() {
        try {
            incrementPingCount()
            val message = buildPingMessage()
            sendRaw(message)

            // Runs after the first PING of each connection, so the CLIENT message follows a ping.
            if (clientSent.get() == false) {
                sendClientInfo()
                clientSent.set(true)
            }
        } catch (e: Exception) {
            // Exceptions are swallowed here because scheduleWithFixedDelay would stop all later
            // runs if one run threw.
            println("Error during heartbeat: ${e.message}")
        }
    }

    private fun cancelHeartbeat() {
        // cancel(true) also interrupts a heartbeat that is mid-run.
        heartbeatFuture?.cancel(true)
    }

    fun connect() {
        Logger.debug(tag, "Connecting to $serverUrl")
        val request = Request.Builder()
            .url(serverUrl)
            .build()

        // Returns immediately, and the outcome arrives through listeners. Each call replaces the
        // stored socket reference.
        webSocket = httpClient.newWebSocket(request, listeners)
    }

    fun disconnect() {
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "Goodbye!")
        Logger.debug(tag, "WebSocket disconnected.")
        cancelHeartbeat()
        // Drops any reconnect still waiting out its delay from scheduleReconnect.
        mainHandler.removeCallbacksAndMessages(null)
        synchronized(scheduledTasks) {
            scheduledTasks.values.forEach { it.cancel(false) }
            scheduledTasks.clear()
        }
        // A later connect on this instance starts a new scheduler.
        scheduler.shutdownNow()
    }
}
