/*
 * Holds every CheckSession in one process-wide registry and starts them, giving each one a
 * listener that stores its latest summary under the session name. IM messages drive it at run
 * time: a plain status request is answered with all stored summaries, and a control command reruns
 * every session's check. start must follow registration, because only sessions registered by then
 * are set up.
 */
package com.dorsazo.reportdata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Log
import app.im.ImClient
import app.im.ImMessageListener
import app.netcheck.NetCheckManager
import app.util.Logger
import ashy.earl.common.app.App

class DebugManager private constructor() {
    companion object {
        private val TAG = "DebugManager"

        /**
         * A LinkedHashMap, so setup and debug visit sessions in registration order.
         */
        private val sessionMap: MutableMap<String, CheckSession> = LinkedHashMap()

        private val instance = DebugManager()

        @JvmStatic
        fun get() = instance
    }

    private val imClient = ImClient.getInstance()
    /**
     * Receives IM messages once start has added it to ImClient.
     */
    private val imListener: ImMessageListener = object : ImMessageListener {
        override fun onStateChanged(state: Int) {
        }

        override fun onNewMsg(from: String, msg: String) {
            // The plain-text "hardware:status" request gets the cached summaries of all sessions.
            // It is ignored inside the com.dorsazo.hardware package itself, and in both cases
            // handling stops here.
            if (TextUtils.equals(msg, "hardware:status") && App.packageName != "com.dorsazo.hardware") {
                if (!TextUtils.isEmpty(lastCheckSessionAll())) {
                    ImClient.getInstance().sendMsg(from, lastCheckSessionAll())
                }
                return
            }
            // Anything that ImClient cannot parse as a control message is ignored.
            val json = ImClient.parseControlMessage(msg) ?: return
            val cmd = json.optString("cmd")
            if (TextUtils.equals(cmd, "cmd_shutuo_thirdparty_debug_check")) {
                debug()
            }
        }
    }
    /**
     * The latest summary per session name; each new result replaces the previous one.
     */
    private val sessionSummaries = mutableMapOf<String, String>()
    private val sessionListener: CheckSession.SessionListener =
        object : CheckSession.SessionListener {
            override fun onSessionRst(key: String, json: String) {
                Logger.debugThrowable(TAG, null) { "sessionListener: $key $json" }
                sessionSummaries[key] = json
            }

        }

    /**
     * Asks every registered session to rerun its full check.
     */
    private fun debug() {
        Logger.debugThrowable(TAG, null) { "BroadcastReceiver ~ debug" }
        for (entry in sessionMap.entries) {
            val checkSession = entry.value
            checkSession.startCheckApi()
        }
    }

    private fun registerBroadcast() {
        val receiver: BroadcastReceiver = MyReceiver()
        val filter = IntentFilter()

        //接收硬件提供进行调试回路
        filter.addAction("com.dorsazo.hardware.debug.call")
        // Listens for the hardware debug action through MyReceiver.
        App.requireContext().registerReceiver(receiver, filter)

    }

    private class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Returns true when any registered session has this callName; an empty registry gives false.
     */
    fun checkRegisterList(callName: String): Boolean {
        if (sessionMap.isEmpty())
            return false
        for (value in sessionMap.values) {
            if (value.callName == callName)
                return true
        }
        return false
    }

    /**
     * Joins all non-empty summaries with newlines, in the order they were first stored; returns an
     * empty string when there are none.
     */
    fun lastCheckSessionAll(): String {

        val data = StringBuilder()
        if (sessionSummaries.isEmpty()) return ""
        for (value in sessionSummaries.values) {
            if (!TextUtils.isEmpty(value)) {
                data.append(value).append("\n")
            }
        }
        return data.toString()
    }

    fun registerDebugItem(checkSession: CheckSession) {
        // Registration is keyed by name; a second session with the same name is logged and
        // ignored, and the first one stays.
        val exist = sessionMap[checkSession.name]
        if (exist != null) {
            Logger.error(TAG) { "registerDebugItem: ${checkSession.name} is already exist" }
            return
        }
        sessionMap[checkSession.name] = checkSession
    }

    fun start() {
        Log.d(TAG, "start [${sessionMap.keys}]")
        imClient.addListener(imListener)
        // The IM command ds_network_check runs the network check (NetCheckManager's own listener).
        NetCheckManager.getInstance()
        for (entry in sessionMap.entries) {
            val checkSession = entry.value
            // Each session gets the shared listener and runs its setup.
            checkSession.setSetup(sessionListener)
        }
        registerBroadcast()
    }


}
