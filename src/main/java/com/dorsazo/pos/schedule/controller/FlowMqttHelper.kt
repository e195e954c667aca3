/*
 * Keeps a process-wide MQTT subscription to person-count sensor data and turns its messages into a
 * per-device list for one listener. start needs table data from TableDataStore and a non-empty
 * AuthData. With both, it writes an MQTTConfig into the shared ApiConfig, and one second later it
 * installs a state listener and a local-broadcast receiver and asks MQTTManager to connect. If
 * either is missing, it schedules an auth reload five seconds later. Broadcasts arrive on the main
 * thread, and message payloads go to a private HandlerThread. There they are parsed and merged
 * into a map keyed by device serial, and the map's values are passed to the listener. stop cancels
 * the delayed tasks, unregisters the receiver and disconnects.
 */
package com.dorsazo.pos.schedule.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.ApiConfig
import ashy.earl.common.app.App
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.dorsazo.pos.schedule.model.bean.AuthData
import com.dorsazo.pos.schedule.model.bean.HKPersonData
import com.dorsazo.pos.schedule.model.bean.MQTTConfig
import com.dorsazo.pos.schedule.model.bean.MQTTHKData
import com.dorsazo.pos.schedule.model.bean.TableData
import app.util.Logger
import java.util.LinkedHashMap

/**
 * MQTT 消息处理辅助类
 */
class FlowMqttHelper private constructor() {
    
    companion object {
        /**
         * Eagerly created single instance; MessageTask reaches it through getInstance because it
         * is a nested class with no outer reference.
         */
        private val instance = FlowMqttHelper()
        fun getInstance(): FlowMqttHelper = instance
    }

    /**
     * Started at construction and never quit here, so the background looper lives as long as the
     * process.
     */
    private val handlerThread = HandlerThread("FlowMqttHelper_Thread").apply {
        start()
    }
    /**
     * Runs MessageTask, so JSON parsing and onSensorDataUpdated happen off the main thread.
     */
    private val backgroundHandler = Handler(handlerThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only one listener is held, and a later setListener replaces it; every notify call is skipped
     * while it is null.
     */
    private var listener: MessageListener? = null
    
    /**
     * 消息监听接口
     */
    interface MessageListener {
        fun onSensorDataUpdated(dataList: List<HKPersonData>)
        fun onNoPermission()
        fun onConnectionChanged(isConnected: Boolean)
    }
    
    /**
     * The most recently posted MessageTask, kept so a newer message can cancel it if it has not
     * run yet.
     */
    private var pendingMessageTask: Runnable? = null
    private var authData: AuthData? = null
    private var tableData: TableData? = null
    /**
     * Shared MQTTManager, which holds the connection this class registers on, connects and
     * disconnects.
     */
    private val connectionService = MQTTManager.instance
    private var receiverRegistered = false
    
    /**
     * MQTT连接状态监听器
     */
    private class ConnectionStateListener : MQTTManager.ConnectionListener {
        /**
         * Only logs each state; connection changes reach the MessageListener through the
         * broadcasts instead.
         */
        override fun onStateChanged(state: MQTTManager.ConnectionState) {
            when (state) {
                MQTTManager.ConnectionState.CONNECTED -> {
                    Log.d("FlowMqttHelper", "Service.ConnectionState.CONNECTED")
                }
                MQTTManager.ConnectionState.DISCONNECTED -> {
                    Log.d("FlowMqttHelper", "Service.ConnectionState.DISCONNECTED")
                }
                MQTTManager.ConnectionState.CONNECTING -> {
                    Log.d("FlowMqttHelper", "Service.ConnectionState.CONNECTING")
                }
                MQTTManager.ConnectionState.ERROR -> {
                    Log.d("FlowMqttHelper", "Service.ConnectionState.ERROR")
                }
            }
        }
    }
    
    /**
     * MQTT消息接收广播接收器
     * 使用 LocalBroadcastManager
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Actions not listed are ignored, and a null intent matches no branch.
            when (intent?.action) {
                "mqtt.connected" -> onMqttConnected()
                "mqtt.disconnected" -> onMqttDisconnected()
                "mqtt.message.received" -> {
                    // Missing extras become empty strings, so an empty payload still goes on to
                    // Gson and is dropped there.
                    val topic = intent?.getStringExtra("extra_topic") ?: ""
                    val message = intent?.getStringExtra("extra_message") ?: ""
                    onMqttMessageReceived(topic, message)
                }
                "mqtt.error" -> {
                    val error = intent?.getStringExtra("extra_error") ?: "未知错误"
                    onMqttError(error)
                }
            }
        }
    }
    
    private val gson = Gson()
    /**
     * Keyed by device serial, so a later message for the same serial overwrites its entry but
     * keeps its first insertion position. Entries are never removed here, including by stop.
     */
    private val sensorDataMap = LinkedHashMap<String?, HKPersonData>()
    
    /**
     * 开始/连接
     */
    fun start(authData: AuthData?, tableData: TableData?) {
        // Both are stored, but connectMqttClient reads table data from TableDataStore, not from
        // this field.
        this.authData = authData
        this.tableData = tableData
        
        connectMqttClient()
    }

    fun stop() {
        // Cancelling both tasks keeps a queued delayed start or auth reload from undoing the
        // disconnect that follows.
        mainHandler.removeCallbacks(startTask)
        mainHandler.removeCallbacks(reconnectTask)
        stopListening()
    }
    
    /**
     * 设置监听器
     */
    fun setListener(listener: MessageListener?) {
        this.listener = listener
    }

    /**
     * 连接MQTT客户端
     */
    private fun connectMqttClient() {
        var currentTableData = TableDataStore.getInstance().getTableData()
        if ("tcp://heatmap-mqtt.example:1883".contains("192.168.")) {
            currentTableData = TableData("136299")
        }
        
        // 检查必要数据是否完整
        if (currentTableData == null) {
            // Removing before posting leaves at most one pending reload, even when connect
            // attempts repeat.
            mainHandler.removeCallbacks(reconnectTask)
            mainHandler.postDelayed(reconnectTask, 5000)
            return
        }
        
        // 检查AuthData是否有效（不是空数据）
        val authDataToCheck = authData
        // AuthData.EMPTY is treated like null: a placeholder without credentials triggers an auth
        // reload instead of a connect.
        if (authDataToCheck == null || authDataToCheck == AuthData.EMPTY) {
            mainHandler.removeCallbacks(reconnectTask)
            mainHandler.postDelayed(reconnectTask, 5000)
            return
        }
        
        // 设置MQTT配置
        val topic = if ("tcp://heatmap-mqtt.example:1883".contains("192.168.")) {
            "heatmap/sensor/person_change/136299"
        } else {
            "heatmap/sensor/person_change/${currentTableData.shopCode}"
        }
        // The global config is written before startTask runs, so MQTTManager.connect sees the
        // deviceId, username, password, topic and broker for this shop.
        ApiConfig.mqttConfig = MQTTConfig(
            authDataToCheck.deviceId, // 使用AuthData中返回的clientId
            authDataToCheck.username,
            authDataToCheck.password,
            topic,
            "tcp://heatmap-mqtt.example:1883"
        )
        if (Logger.isLoggable("FlowMqttHelper", Log.DEBUG)) {
            Logger.d("FlowMqttHelper", null, "mqttAuthApi ~ ApiConfig.mqttConfig = ${ApiConfig.mqttConfig}")
        }
        
        // As with reconnectTask, only one start is pending, and each call restarts the one-second
        // delay.
        mainHandler.removeCallbacks(startTask)
        mainHandler.postDelayed(startTask, 1000)
    }
    
    /**
     * 停止监听MQTT
     */
    private fun stopListening() {
        // The flag stops LocalBroadcastManager from receiving an unregister for a receiver that
        // was never registered.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(App.requireContext())
                .unregisterReceiver(messageReceiver)
            receiverRegistered = false
        }
        // Disconnect is called even when no receiver was registered.
        connectionService.disconnect()
    }
    
    /**
     * 处理MQTT连接消息
     */
    private fun onMqttConnected() {
        if (Logger.isLoggable("FlowMqttHelper", Log.DEBUG)) {
            Logger.d("FlowMqttHelper", null, "onMQTT Client Connected ")
        }
        notifyConnectionState(true)
    }
    
    /**
     * 处理MQTT断开连接消息
     */
    private fun onMqttDisconnected() {
        if (Logger.isLoggable("FlowMqttHelper", Log.ERROR)) {
            Logger.e("FlowMqttHelper", null, "onMQTT Client Disconnected")
        }
        notifyConnectionState(false)
    }
    
    /**
     * 处理MQTT错误消息
     */
    private fun onMqttError(error: String) {
        if (Logger.isLoggable("FlowMqttHelper", Log.ERROR)) {
            Logger.e("FlowMqttHelper", null, "onMQTT Client Error $error")
        }
        notifyConnectionState(false)
        // onConnectionChanged(false) is sent first; onNoPermission follows only when the error
        // text contains "无权连接".
        if (error.contains("无权连接")) {
            notifyNoPermission()
        }
    }
    
    /**
     * 处理接收到的MQTT消息
     */
    private fun onMqttMessageReceived(topic: String, message: String) {
        Log.d("FlowMqttHelper", "onMQTT Client MessageReceived $topic - $message")
        // Coalesces bursts. If three messages arrive before the background thread runs, the first
        // two tasks are removed and only the third payload is parsed. A task already running is
        // not affected.
        pendingMessageTask?.let { backgroundHandler.removeCallbacks(it) }
        pendingMessageTask = MessageTask(message).also { backgroundHandler.post(it) }
    }
    
    /**
     * 通知没有权限
     */
    private fun notifyNoPermission() {
        listener?.onNoPermission()
    }
    
    /**
     * 通知连接状态变化
     */
    private fun notifyConnectionState(connected: Boolean) {
        listener?.onConnectionChanged(connected)
    }
    
    /**
     * 注册广播接收器
     */
    private fun registerReceiver() {
        // When MQTTManager already reports a connection, this returns without registering the
        // receiver or calling connect.
        if (connectionService.isConnected) {
            return
        }

        // The receiver is registered once and then stays registered across repeated starts until
        // stopListening.
        if (!receiverRegistered) {
            val intentFilter = IntentFilter().apply {
                addAction("mqtt.connected")
                addAction("mqtt.disconnected")
                addAction("mqtt.message.received")
                addAction("mqtt.error")
            }
            LocalBroadcastManager.getInstance(App.requireContext())
                .registerReceiver(messageReceiver, intentFilter)
            receiverRegistered = true
        }
        
        // 连接MQTT
        connectionService.connect()
    }
    
    /**
     * 注册MQTT状态监听器
     */
    private fun registerStateListener() {
        val stateListener: MQTTManager.ConnectionListener = ConnectionStateListener()
        // A new ConnectionStateListener is created on each start and replaces whatever listener
        // MQTTManager held.
        connectionService.setListener(stateListener)
    }
    
    /**
     * 更新传感器数据
     */
    private fun updateSensorData(message: String) {
        val mqttHKData = try {
            // Malformed JSON is caught and treated like a null result, so the message is dropped
            // without touching the map or notifying.
            gson.fromJson(message, MQTTHKData::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return
        if (Logger.isLoggable("FlowMqttHelper", Log.DEBUG)) {
            Logger.d("FlowMqttHelper", null, "updateMqttMessage dataList = $mqttHKData")
        }
        val sensors = mqttHKData.sensors
        // A message without sensors leaves the map unchanged and sends no update.
        if (sensors.isNullOrEmpty()) return
        for (sensor in sensors) {
            val serial = sensor.deviceSerial
            // Sensors with a null or empty serial are skipped, so the map never gains a null or
            // empty key.
            if (serial?.isNotEmpty() == true) {
                // The store code and timestamp come from the message, while type, serial and count
                // come from each sensor entry.
                sensorDataMap[sensor.deviceSerial] = HKPersonData(
                    sensor.deviceType,
                    sensor.deviceSerial,
                    mqttHKData.storeCode,
                    sensor.personCount,
                    mqttHKData.timestamp
                )
            }
        }
        // Called once per message, after all of its sensors are merged.
        notifySensorData()
    }
    
    private fun notifySensorData() {
        // Sends a snapshot copy in insertion order. It is called on the background thread, so a
        // listener that touches views must switch threads itself.
        listener?.onSensorDataUpdated(sensorDataMap.values.toList())
    }

    /**
     * 消息处理任务
     */
    private class MessageTask(private val message: String) : Runnable {
        override fun run() {
            // Runs on the background looper because it is posted only through backgroundHandler.
            FlowMqttHelper.getInstance().updateSensorData(message)
        }
    }

    // 重新加载鉴权信息
    private val reconnectTask = Runnable { AuthHelper.instance.loadAuthAsync() }

    // 注册状态监听器和广播接收器并连接
    private val startTask = Runnable {
        // The state listener is set before registerReceiver, which may call connect, so state
        // changes during connecting are logged.
        registerStateListener()
        registerReceiver()
    }

}
