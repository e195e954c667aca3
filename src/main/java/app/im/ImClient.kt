/*
 * Process-wide IM entry point: it picks a transport to the server, hands outgoing messages to it,
 * and fans incoming messages and connection states out to registered listeners. Initialization
 * runs through runOnMainThread and uses RemoteImImpl for a legacy server and IpcImImpl otherwise,
 * rechecking that choice when the server package changes. Every transport reports through
 * msgListener. There, interceptors see each message before listeners do, and state changes are
 * stored under the instance lock before listeners hear them.
 */
package app.im

import android.os.RemoteException
import app.dorsazo.client.DorsazoServerClient
import app.util.CommonUtils
import app.util.Logger
import app.util.RemoteServiceClient
import app.util.UniqueList
import org.json.JSONObject

class ImClient private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(): ImClient {
            return lazyInstance
        }
        /**
         * Built on the first getInstance(). Its init block passes initialize() to the main thread,
         * so impl can still be null, and sendMsg can return false, just after this returns.
         */
        private val lazyInstance by lazy {
            ImClient()
        }
        @JvmStatic
        fun parseControlMessage(msg: String): JSONObject? {
            // The prefix is 25 characters and the trailing "]]" is cut too, so
            // [@ds_control@][[##json##:{"a":1}]] yields {"a":1}. An empty or invalid body makes
            // JSONObject throw, and the method returns null.
            if (msg.startsWith("[@ds_control@][[##json##:") && msg.endsWith("]]")) {
                try {
                    val control = msg.substring(25, msg.length - 2)
                    return JSONObject(control)
                } catch (throwable: Throwable) {}
            }
            return null
        }
        /**
         * Used for log lines; codes outside 1..8 become unknow- followed by the number.
         */
        fun stateName(state: Int): String {
            return when (state) {
                DISCONNECTED -> "disconnected"
                FETCHING_LOGIN_INFO -> "fetching-login-info"
                GOT_LOGIN_INFO -> "got-login-info"
                LOGINING -> "logining"
                LOGINED -> "logined"
                LOGIN_BY_OTHER -> "login-by-other"
                ERROR -> "error"
                WAIT_NETWORK -> "wait-network"
                else -> "unknow-$state"
            }
        }

        const val DISCONNECTED = 1
        const val FETCHING_LOGIN_INFO = 2
        const val GOT_LOGIN_INFO = 3
        const val LOGINING = 4
        const val LOGINED = 5
        const val LOGIN_BY_OTHER = 6
        const val ERROR = 7
        const val WAIT_NETWORK = 8
    }

    interface ImImpl {
        @Throws(RemoteException::class)
        fun send(to: String, msg: String): Boolean
        fun stop()
    }

    private fun initialize() {
        // Only when checkServerProcess() is false can a package change re-run updateImpl;
        // otherwise the choice made here stays.
        if (!DorsazoServerClient.checkServerProcess()) {
            DorsazoServerClient.instance.addListener(pkgChangeListener)
        }
        updateImpl("init")
    }

    private fun onServerPkgChanged(state: Int) {
        updateImpl("server-pkg-changed")
    }

    /**
     * Returns early when the running transport already matches the server kind. Otherwise the old
     * one is stopped before the new one starts, which clears its listener so it stops reporting.
     */
    private fun updateImpl(reason: String) {
        val impl = this.impl
        if (DorsazoServerClient.instance.isLegacyVersion()) {
            if(impl !=null) {
                if(impl is RemoteImImpl) {
                    return
                }
                impl.stop()
            }
            val im = RemoteImImpl()
            im.start(msgListener)
            this.impl = im
            if (Logger.isLoggable("im", 3)) {
                Logger.debug("im", null, "ImClient~ updateImpl use old im impl by ${reason}")
            }
        } else {
            if(impl!=null) {
                if(impl is IpcImImpl) {
                    return
                }
                impl.stop()
            }
            val im = IpcImImpl()
            im.start(msgListener)
            this.impl = im
            if (Logger.isLoggable("im", 3)) {
                Logger.debug("im", null, "ImClient~ updateImpl use ipc im impl by ${reason}")
            }
        }
    }

    private var impl: ImImpl? = null
    private val listeners = UniqueList<ImMessageListener>()
    // 拦截器
    private val interceptors = UniqueList<CommandListener>()
    fun addInterceptor(listener: CommandListener) {
        CommonUtils.assertMainThread()
        interceptors.add(listener)
    }
    fun addListener(listener: ImMessageListener): Boolean {
        CommonUtils.assertMainThread()
        return listeners.add(listener)
    }
    fun getState(): Int {
        // Same lock as the update in onStateChanged.
        synchronized(this) {
            return state
        }
    }
    fun removeInterceptor(listener: CommandListener) {
        CommonUtils.assertMainThread()
        interceptors.remove(listener)
    }
    fun removeListener(listener: ImMessageListener): Boolean {
        CommonUtils.assertMainThread()
        return listeners.remove(listener)
    }
    /**
     * Gives true only when a transport exists and accepted the message. A null impl, a false
     * result or any throwable, RemoteException included, gives false.
     */
    fun sendMsg(to: String, msg: String): Boolean {
        var success = false
        try {
            val impl = this.impl
            val sent = impl?.send(to, msg) ?: false
            if (Logger.isLoggable("im", 3)) {
                Logger.debug("im", null, "ImClient~ sendMsg ${if (sent) "ok" else "failed"}, to:$to, msg:$msg")
            }
            success = sent
        } catch (throwable: Throwable) {
            if (Logger.isLoggable("im", 3)) {
                Logger.debug("im", throwable, "ImClient~ sendMsg error, to:$to, msg:$msg")
            }
        }
        return success
    }

    private var state: Int = DISCONNECTED // 当前IM连接状态 默认 断线状态
    private val pkgChangeListener =
        RemoteServiceClient.StateListener { state -> onServerPkgChanged(state) }

    private val msgListener =
        object : ImMessageListener {
            // The first interceptor returning true consumes the message, skipping later
            // interceptors and every listener.
            override fun onNewMsg(from: String, msg: String) {
                // 消息拦截处理
                for(intc in interceptors) {
                    if(intc.intercept(from, msg)) {
                        if (Logger.isLoggable("im", 3)) {
                            Logger.debug("im", null, "ImClient~ onNewMsg, interrupt by $intc, from:$from, msg:$msg")
                        }
                        interceptors.reset()
                        return
                    }
                }
                for(l in listeners) {
                    l.onNewMsg(from, msg)
                }
            }

            // Repeats of the stored state are dropped, and listeners are notified outside the
            // lock.
            override fun onStateChanged(state: Int) {
                synchronized(this@ImClient) {
                    if (this@ImClient.state == state) {
                        return
                    }
                    if (Logger.isLoggable("im", 3)) {
                        Logger.debug("im", null, "ImClient~ onStateChanged: ${stateName(this@ImClient.state)} -> ${stateName(state)}")
                    }
                    this@ImClient.state = state
                }
                for (l in listeners) {
                    l.onStateChanged(state)
                }
            }
        }

    /**
     * Kept after the property initializers, which Kotlin runs in source order, so
     * pkgChangeListener and msgListener are set even if initialize() runs at once.
     */
    init {
        DorsazoServerClient.runOnMainThread { initialize() }
    }
}
