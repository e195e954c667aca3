/*
 * A background service keeps one MQTT client connected, subscribes to the shop topics and re-sends
 * broker events as in-process broadcasts. onCreate posts initialization two seconds later on a
 * private handler thread. initClient builds the client and options from ApiConfig.mqttConfig,
 * installs the message callback and connects. A successful connect broadcasts mqtt.connected and
 * subscribes. A failed connect or a lost connection schedules a reconnect, which rebuilds the
 * whole client. The connected and connecting flags are shared by all these paths to stop
 * overlapping attempts. Failed subscriptions are retried per topic on the same handler.
 */
package com.dorsazo.pos.schedule.controller.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.Logger
import api.ApiConfig
import com.dorsazo.pos.schedule.controller.TableDataStore
import info.mqtt.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * MQTT后台服务 - 负责MQTT长连接
 * 订阅说明：
 * - 订阅主题优先使用配置项 MQTTConfig.topic。
 * - 若未配置，则按以下规则组装：
 *   heatmap/sensor/person_change/{shopCode}
 */

class MQTTService : Service() {

    companion object {
        /**
         * With the extra 2000 ms in retryConnect, a failure leads to a fresh client about 12 s
         * later.
         */
        private const val RECONNECT_DELAY_MS = 10000L
        private const val RESUBSCRIBE_DELAY_MS = 10000L

    }

    /**
     * Replaced on every rebuild; it is null between stopMqtt and the next initClient.
     */
    private var client: MqttAndroidClient? = null

    private var connectOptions: MqttConnectOptions? = null

    /**
     * Set only when a connect succeeds and cleared when the connection is lost; retryConnect and
     * resubscribe both read it.
     */
    private var connected = false

    /**
     * True from the connect request until its success or failure callback, so a reconnect posted
     * meanwhile does nothing.
     */
    private var connecting = false

    /**
     * All delayed work (init, reconnect, resubscribe) runs on this thread, and disconnectClient
     * clears every pending task on it at once.
     */
    private val handlerThread = HandlerThread("MQTTServiceHandlerThread").apply { start() }
    private val handler = Handler(handlerThread.looper)

    /**
     * Keyed by topic, so each topic has at most one pending resubscribe; an entry is overwritten,
     * never removed.
     */
    private val retryTasks = mutableMapOf<String, Runnable>()

    private var initRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null
    

    /**
     * Cancelling the earlier task first means several failures in quick succession lead to one
     * attempt, 10 s after the last failure.
     */
    private fun postReconnect() {
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = Runnable { retryConnect() }
        handler.postDelayed(reconnectRunnable!!, RECONNECT_DELAY_MS)
    }

    private fun retryConnect() {
        if (connected || connecting) return
        logInfo("尝试重新连接...")
        // A pending rebuild is replaced, so repeated reconnect ticks can't stack client rebuilds.
        initRunnable?.let { handler.removeCallbacks(it) }
        initRunnable = Runnable { restartClient() }
        handler.postDelayed(initRunnable!!, 2000L)
    }

    private fun restartClient() {
        // stopMqtt leaves client null, so the stopMqtt check inside initClient is skipped on this
        // path.
        stopMqtt()
        initClient()
    }

    /**
     * LocalBroadcastManager delivers these intents only to receivers in this process.
     */
    private fun sendBroadcast(action: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
    }

    private fun broadcastConnected() {
        sendBroadcast("mqtt.connected")
    }

    private fun broadcastDisconnected() {
        sendBroadcast("mqtt.disconnected")
    }

    private fun broadcastError(message: String) {
        val intent = Intent("mqtt.error")
        // Receivers read the text from the "extra_error" extra.
        intent.putExtra("extra_error", message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastMessage(topic: String, message: String) {
        val intent = Intent("mqtt.message.received")
        // Receivers read the topic and payload text from the "extra_topic" and "extra_message"
        // extras.
        intent.putExtra("extra_topic", topic)
        intent.putExtra("extra_message", message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun configureCallback() {
        client?.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                // connecting is left as it was; only connected is cleared before the reconnect is
                // scheduled.
                connected = false
                broadcastDisconnected()
                postReconnect()
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                // Kotlin's String(ByteArray) decodes the payload as UTF-8.
                broadcastMessage(topic, String(message.payload))
            }

            // The service publishes nothing, so delivery acknowledgements are ignored.
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
    }

    private fun subscribeTopics() {
        val config = ApiConfig.mqttConfig
        // tableData may be null. The primary fallback template then contains the text "null",
        // while the extra topic uses an empty shop code instead.
        val tableData = TableDataStore.getInstance().getTableData()

        // 主订阅 topic
        val primaryTopic = config.topic ?: "heatmap/sensor/person_change/${tableData?.shopCode}"
        // 额外订阅 topic（按环境）
        val extraTopic: String = if ("tcp://heatmap-mqtt.example:1883".startsWith("192.168.")) {
            "heatmap/zhenTon/sensor/person_change/136299"
        } else {
            "heatmap/zhenTon/sensor/person_change/${tableData?.shopCode ?: ""}"
        }
        // Both subscriptions use QoS 1; each failure callback retries only its own topic, with the
        // count starting at 0.
        try {
            // 主 topic 优先
            client?.subscribe(primaryTopic, 1)?.setActionCallback(object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    logInfo("订阅成功: $primaryTopic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    logError("订阅失败: $primaryTopic", exception)
                    scheduleResubscribe(primaryTopic, 1, 0)
                }
            })
            // 额外 topic 仅在 extraTopic 非空时订阅
            if (extraTopic.isNotEmpty()) {
                // An empty extra topic is skipped here and would also be ignored by
                // scheduleResubscribe.
                client?.subscribe(extraTopic, 1)?.setActionCallback(object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        logInfo("订阅成功: $extraTopic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        logError("订阅失败: $extraTopic", exception)
                        scheduleResubscribe(extraTopic, 1, 0)
                    }
                })
            }
        } catch (e: MqttException) {
            // One exception can't tell which subscribe call failed, so both topics are queued
            // again; a retry already pending for either topic is replaced.
            logError("订阅异常: $primaryTopic 或 $extraTopic", e)
            scheduleResubscribe(primaryTopic, 1, 0)
            scheduleResubscribe(extraTopic, 1, 0)
        }
    }

    private fun connect() {
        // Returns at once if a connection exists or a request is already in flight.
        if (connected || connecting) return
        try {
            // Set before the request so a reconnect that fires during the handshake returns early.
            connecting = true
            // connectOptions is always assigned in initClient before connect is called.
            client?.connect(connectOptions!!)?.setActionCallback(object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    connected = true
                    connecting = false
                    broadcastConnected()
                    // Each rebuild makes a new client, so topics are subscribed again after every
                    // successful connect.
                    subscribeTopics()
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    connecting = false
                    broadcastError("连接失败: ${exception?.message}")
                    postReconnect()
                }
            })
        } catch (e: MqttException) {
            // A synchronous failure is handled like an asynchronous one: clear the flag, report
            // the error and queue a reconnect.
            connecting = false
            broadcastError("连接异常: ${e.message}")
            postReconnect()
        }
    }

    private fun disconnectClient() {
        // Drops every pending init, reconnect and resubscribe task; a task that is already
        // running, such as restartClient, is not affected.
        handler.removeCallbacksAndMessages(null)
        try {
            // Capturing the instance lets the callbacks close the client they disconnected, and
            // clear the field only if it has not been replaced by then.
            val current = client
            current?.disconnect()?.setActionCallback(object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    if (Logger.isLoggable("MQTTService", Log.DEBUG))
                        Logger.debugThrowable("MQTTService", null, "Disconnect success")
                    current.close()
                    if (client === current) client = null
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    if (Logger.isLoggable("MQTTService", Log.ERROR))
                        Logger.errorThrowable("MQTTService", exception, "Disconnect failed")
                    try {
                        current.close()
                    } catch (e: Exception) {
                        if (Logger.isLoggable("MQTTService", Log.ERROR))
                            Logger.errorThrowable("MQTTService", e, "Error closing client")
                    }
                    if (client === current) client = null
                }
            })
            client!!.close()
            client = null
        } catch (e: Exception) {
            // If disconnect throws, the client is closed anyway, with errors ignored, and the
            // reference is dropped.
            client?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                }
                client = null
            }
        }
    }

    private fun initClient() {
        try {
            // Guards against two clients existing at once when initClient is reached with a client
            // still set.
            if (client != null) stopMqtt()
            val config = ApiConfig.mqttConfig
            // A null clientId throws here; the catch below only broadcasts the error and schedules
            // no reconnect.
            client = MqttAndroidClient(this, config.serverUri, config.clientId!!)
            connectOptions = MqttConnectOptions().apply {
                isCleanSession = config.cleanSession
                isAutomaticReconnect = config.autoReconnect
                connectionTimeout = config.connectionTimeout
                keepAliveInterval = config.keepAliveInterval
                // The protocol level is fixed at 3.1.1 whatever the config holds.
                mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
                this.maxInflight = config.maxInflight
                val uname = config.username
                val pwd = config.password
                // Credentials are set only when configured; otherwise the client connects without
                // them.
                if (uname != null) {
                    userName = uname
                }
                if (pwd != null) {
                    password = pwd.toCharArray()
                }
            }
            configureCallback()
            connect()
        } catch (e: Exception) {
            broadcastError("初始化失败: ${e.message}")
        }
    }

    private fun logError(message: String, e: Throwable?) {
        if (Logger.isLoggable("MQTTService", Log.ERROR)) {
            Logger.errorThrowable("MQTTService", e, message)
        }
    }

    private fun logInfo(message: String) {
        if (Logger.isLoggable("MQTTService", Log.INFO)) {
            Logger.infoThrowable("MQTTService", null, message)
        }
    }

    /**
     * Binding returns this binder, which gives an in-process caller a direct reference to the
     * running service.
     */
    inner class MQTTBinder : Binder() {
        fun getService(): MQTTService = this@MQTTService
    }

    override fun onBind(intent: Intent): IBinder = MQTTBinder()

    override fun onCreate() {
        super.onCreate()
        // The two-second delay moves the first client setup off onCreate and onto the handler
        // thread.
        initRunnable?.let { handler.removeCallbacks(it) }
        initRunnable = Runnable { initDelayed() }
        handler.postDelayed(initRunnable!!, 2000L)
    }

    private fun initDelayed() {
        initClient()
    }

    /**
     * 停止 MQTT 客户端的连接并进行清理。
     * 包括断开连接、关闭客户端并释放资源。
     */
    private fun stopMqtt() {
        if (Logger.isLoggable("MQTTService", Log.DEBUG)) Logger.debugThrowable(
            "MQTTService",
            null,
            "onStopMqtt  close and free !!!!"
        )
        // disconnectClient also clears pending handler work, so no reconnect or resubscribe
        // outlives the stop.
        disconnectClient()
        client = null
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Only MqttException is caught here; disconnectClient already handles its own
            // exceptions.
            stopMqtt()
        } catch (e: MqttException) {
            logError("断开连接异常", e)
        }
    }

    /**
     * 安排主题的重新订阅任务。
     * 该方法在延迟后重新订阅主题。
     *
     * @param topic 要重新订阅的主题。
     * @param qos 订阅的服务质量级别。
     * @param retryCount 当前的重试次数。
     */
    private fun scheduleResubscribe(topic: String, qos: Int, retryCount: Int) {
        if (topic.isEmpty()) return
        // Cancelling the earlier task keeps a single retry timer per topic.
        retryTasks[topic]?.let { handler.removeCallbacks(it) }
        retryTasks[topic] = Runnable { resubscribe(topic, qos, retryCount) }
        handler.postDelayed(retryTasks[topic]!!, RESUBSCRIBE_DELAY_MS)
    }

    private fun resubscribe(topic: String, qos: Int, retryCount: Int) {
        // If the link is down, the retry ends here without rescheduling; the next successful
        // connect subscribes the topics again anyway.
        if (!connected) return
        try {
            // No action callback is attached, so only an exception thrown synchronously by
            // subscribe leads to another retry.
            client?.subscribe(topic, qos)
            logInfo("重试订阅成功: $topic")
        } catch (e: Exception) {
            logError("重试订阅失败: $topic", e)
            // The count is passed on to the next task, and nothing here caps it.
            scheduleResubscribe(topic, qos, retryCount + 1)
        }
    }

}
