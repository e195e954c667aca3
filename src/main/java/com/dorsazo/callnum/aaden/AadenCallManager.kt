/*
 * A lazily created singleton that owns a listener list and one menu callback registered on
 * AadenService. startInit installs the callback, starts the service, and sends every listener
 * status code 0. Each menu the service reports is passed to every listener's onMessage. stop
 * removes the callback before stopping the service.
 */
package com.dorsazo.callnum.aaden

import android.content.Intent
import ashy.earl.common.app.App
import app.util.Logger

/**
 * Bridge between AadenService (which receives the Aaden POS app's menu broadcast) and its
 * listeners: startInit starts the service and takes its menus, stop stops it.
 */
class AadenCallManager private constructor() {
    interface Listener {
        fun onMessage(callArray: String)
        fun onStatusMessage(code: Int, message: String)
    }

    private val listeners = ArrayList<Listener>()

    private val menuListener = object : AadenService.MenuListener {
        override fun onMenuSelected(menu: String, index: Int) {
            // Iterates over a copy, so a listener can add or remove listeners during the callback
            // without a ConcurrentModificationException; index is not forwarded.
            for (listener in ArrayList(listeners)) {
                listener.onMessage(menu)
            }
        }
    }

    fun addListener(listener: Listener) {
        // Adding a listener that is already present does nothing.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Starts AadenService for the given store and mode and listens for its menus. */
    fun startInit(storeId: String, mode: Int) {
        Logger.debug(TAG, "startInit storeId=$storeId mode=$mode")
        AadenService.setListener(menuListener)
        val context = App.requireContext()
        context.startService(Intent(context, AadenService::class.java))
        for (listener in ArrayList(listeners)) {
            listener.onStatusMessage(0, "Aaden菜单服务已启动，正在等待POS推送菜单...")
        }
    }

    fun stop() {
        AadenService.setListener(null)
        val context = App.requireContext()
        context.stopService(Intent(context, AadenService::class.java))
    }

    companion object {
        private const val TAG = "AadenCallManager"
        private val instance by lazy { AadenCallManager() }

        @JvmStatic
        fun get(): AadenCallManager = instance
    }
}
