/*
 * A single shared object starts and binds the MQTT background service and reports binding progress
 * to one listener. connect() starts the service, binds to it with BIND_AUTO_CREATE and reports
 * CONNECTING. The ServiceConnection callbacks then store the bound service instance and report
 * CONNECTED or DISCONNECTED. The connected and connecting flags together keep a second bind from
 * being requested while one is pending or active. disconnect() unbinds only when a bind was
 * requested, then stops the service and always reports DISCONNECTED.
 */
package com.dorsazo.pos.schedule.controller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import ashy.earl.common.app.App
import app.util.Logger
import com.dorsazo.pos.schedule.controller.service.MQTTService

/**
 * MQTT管理器 - 单例
 */
class MQTTManager private constructor() {
    
    companion object {
        /**
         * Created eagerly with the class, so App.requireContext() must already succeed the first
         * time instance is touched.
         */
        val instance: MQTTManager = MQTTManager()
    }
    
    interface ConnectionListener {
        fun onStateChanged(state: ConnectionState)
    }
    
    enum class ConnectionState {
        CONNECTED, DISCONNECTED, CONNECTING, ERROR
    }
    
    private val context: Context = App.requireContext()
    private var service: MQTTService? = null
    private var connected = false
    private var connecting = false
    /**
     * Only one listener is held; setListener replaces any earlier one.
     */
    private var listener: ConnectionListener? = null
    
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast relies on MQTTService.onBind returning an MQTTBinder.
            service = (binder as MQTTService.MQTTBinder).getService()
            connected = true
            connecting = false
            // CONNECTED here means bound to the service, not connected to the broker; the service
            // reports broker state through local broadcasts instead.
            listener?.onStateChanged(ConnectionState.CONNECTED)
            if (Logger.isLoggable("MQTTManager", Log.DEBUG))
                Logger.debugThrowable("MQTTManager", null,"MQTT Service onService Connected")
        }
        
        override fun onServiceDisconnected(name: ComponentName?) {
            connected = false
            service = null
            connecting = false
            listener?.onStateChanged(ConnectionState.DISCONNECTED)
            if (Logger.isLoggable("MQTTManager", Log.DEBUG))
                Logger.debugThrowable("MQTTManager", null,"MQTT Service onService Disconnected")
        }
    }


    
    val isConnected: Boolean
        get() = connected

    fun setListener(listener: ConnectionListener) {
        this.listener = listener
    }
    
    fun connect() {
        if (connected || connecting) return
        
        connecting = true
        val intent = Intent(context, MQTTService::class.java)
        // Starting the service as well as binding keeps it running after an unbind, until
        // stopService in disconnect().
        context.startService(intent)
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        listener?.onStateChanged(ConnectionState.CONNECTING)
    }
    
    fun disconnect() {
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // unbind is done only after connect() has run.
        if (connected || connecting) {
            context.unbindService(connection)
            connected = false
        }
        connecting = false
        val intent = Intent(context, MQTTService::class.java)
        context.stopService(intent)
        listener?.onStateChanged(ConnectionState.DISCONNECTED)
    }
}
