/*
 * Android service that listens for com.pos.aaden.ACTION broadcasts, which only holders of the
 * required permission can deliver, and forwards each "menu" string extra to a process-wide
 * listener with index 0. The listener lives in the companion object, so every instance shares it
 * and it can be set before the service starts. onDestroy unregisters the receiver and clears it.
 */
package com.dorsazo.callnum.aaden

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import app.util.Logger

class AadenService: Service() {

    interface MenuListener {
        fun onMenuSelected(menu: String, index: Int)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.warn("AadenCall", "get Receive")
            // Broadcasts without a menu extra are ignored.
            intent.getStringExtra("menu").let { message ->
                if (message != null) {
                    Logger.warn("AadenCall", "get message" + message)
                    notifyMenu(message,0)
                }
            }
        }
    }

    private fun notifyMenu(menu: String, index: Int) {
        activeListener?.onMenuSelected(menu, index)
    }

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter("com.pos.aaden.ACTION")
        // Context.RECEIVER_EXPORTED is only defined from API 33, so older versions use the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, "com.pos.aaden.SEND_DATA_JUDGMENT_PERMISSION", null, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter, "com.pos.aaden.SEND_DATA_JUDGMENT_PERMISSION", null)
        }
        Logger.warn("AadenCall", "start server")
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        clearListener()
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {

        private var activeListener: MenuListener? = null

        @JvmStatic
        fun setListener(listener: MenuListener?) {
            activeListener = listener
        }

        fun clearListener() {
            activeListener = null
        }
    }
}
