/*
 * Holds the process-wide screen info, screen fetch state, config and on/off list. It seeds these
 * from a key-value cache and then from whichever backend implementation is active. Construction
 * posts setup to the main thread: cached values are read on the db task and posted back to the
 * main thread as "initial" updates, while the backend reports live values through implCallback.
 * Each update method compares and stores under the object lock, opens the matching
 * ConditionVariable so blocked readers wake, and then notifies listeners after leaving the lock.
 * Only live values are written back to the cache.
 */
package app.screen

import android.os.ConditionVariable
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.Func2Task
import ashy.earl.common.task.Func3Task
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.KeyValueStore
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import kotlinx.serialization.builtins.ListSerializer
import app.util.CommonUtils
import app.util.Logger
import app.util.RemoteServiceClient
import app.util.UniqueList

class ScreenClient2 {
    /**
     * Rebuilds the backend when the server package changes; initScreenClient registers it only
     * when checkServerProcess() is false.
     */
    private val pkgChangedListener = RemoteServiceClient.StateListener { updateImpl("server-pkg-changed") }
    private val screenListeners = UniqueList<ScreenListener>()
    private val configListeners = UniqueList<ConfigListener>()

    private val storage = KeyValueStore.getInstance()

    private var screenStr = ""
    private var screenInfo = ScreenInfo.EMPTY
    private var fetchState = ScreenFetchState.empty
    private var onOffs = emptyList<OnOffs>()
    /**
     * These start closed and are opened by the first stored value, cached or live; nothing here
     * closes them again.
     */
    private val screenReady = ConditionVariable(false)
    private val configReady = ConditionVariable(false)
    private val onOffReady = ConditionVariable(false)
    private var configInfo = ConfigInfo.empty
    private val pendingTasks = ArrayList<Runnable>()

    /**
     * Forwards backend events as live (non-initial) updates, so they are persisted; extra config
     * info is not stored and goes straight to config listeners.
     */
    private val implCallback = object: ImplCallback {
        override fun onScreenInfo(info: ScreenInfo, str: String) {
            updateScreen(info, str, false)
        }

        override fun onFetchState(state: ScreenFetchState) {
            updateFetchState(state)
        }

        override fun onConfigChanged(config: ConfigInfo) {
            updateConfig(config, false)
        }

        override fun onConfigExtraInfo(key: String, info: String) {
            for (listener in configListeners) {
                listener.onConfigExtraInfo(key, info)
            }
        }

        override fun onOnOffChanged(onOffs: List<OnOffs>) {
            updateOnOffs(onOffs, false)
        }
    }

    interface ImplCallback {
        fun onScreenInfo(info: ScreenInfo, str: String)
        fun onFetchState(state: ScreenFetchState)
        fun onConfigChanged(config: ConfigInfo)
        fun onConfigExtraInfo(key: String, info: String)
        fun onOnOffChanged(onOffs: List<OnOffs>)
    }

    interface ScreenImpl {
        fun setCallback(callback: ImplCallback)
        fun release()
    }

    /**
     * Assigned by updateImpl; when the server's legacy status no longer matches the current kind,
     * the old instance is released before a new one is created.
     */
    private lateinit var screenImpl: ScreenImpl
    init {
        DorsazoServerClient.runOnMainThread { initScreenClient() }
    }

    private fun updateScreen(info: ScreenInfo, str: String, initial: Boolean) {
        synchronized(this) {
            // Cached values must not override data that already arrived
            if (initial && screenInfo !== ScreenInfo.EMPTY) {
                return
            }
            // Live duplicates are ignored. A cached duplicate still notifies listeners but leaves
            // screenReady closed; for example, an empty cache delivers ScreenInfo.EMPTY to
            // listeners while awaitScreenInfo keeps waiting.
            if (screenInfo == info && screenStr == str) {
                if (initial) {
                    val sl = screenListeners
                    for (listener in sl) {
                        listener.onScreenInfoChanged(info, str)
                    }
                }
                return
            }
            screenInfo = info
            screenStr = str
            // Values restored from the cache are not written back to it.
            if (!initial) {
                storage.put("screenclient_screen_info",
                    storage.codecOf(ScreenInfo.serializer()), info, null)
                storage.putString("screenclient_screen_str", str)
                val msg = "ScreenClient~ screenInfoChanged: $info"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, msg)
                }
            }
        }
        // This is opened for cached values too, so a waiter can receive a restored value before
        // any live one arrives.
        screenReady.open()
        val sl = screenListeners
        for (listener in sl) {
            listener.onScreenInfoChanged(info, str)
        }
    }

    private var initialized = false
    /**
     * Runs the queued tasks at most once, and clears the queue afterwards.
     */
    private fun runPendingTasks() {
        if (!initialized) {
            initialized = true
            for (r in pendingTasks) {
                r.run()
            }
            pendingTasks.clear()
        }
    }

    /**
     * Uses OldScreenService for legacy servers and ScreenClient otherwise. If the current instance
     * is already the right kind, it is kept.
     */
    private fun updateImpl(reason: String) {
        if (DorsazoServerClient.instance.isLegacyVersion()) {
            if (::screenImpl.isInitialized) {
                if (screenImpl is OldScreenService) {
                    return
                } else {
                    screenImpl.release()
                }
            }
            screenImpl = OldScreenService().also { it.setCallback(implCallback) }
            val msg = "ScreenClient~ updateImpl use old screen impl by $reason"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, msg)
            }
        } else {
            if (::screenImpl.isInitialized) {
                if (screenImpl is ScreenClient) {
                    return
                } else {
                    screenImpl.release()
                }
            }
            screenImpl = ScreenClient().also { it.setCallback(implCallback) }
            val msg = "ScreenClient~ updateImpl use ipc screen impl by $reason"
            if (Logger.isLoggable("screen", 3)) {
                Logger.d("screen", null, msg)
            }
        }
    }

    /**
     * Posts the cache restore before choosing the backend. Cached values arrive later as posted
     * main-thread tasks, and updateScreen, updateConfig and updateOnOffs discard them if a live
     * value is already stored.
     */
    private fun initScreenClient() {
        App.dbTask.postTask(Func0Task(this::restoreCached))

        if (!DorsazoServerClient.checkServerProcess()) {
            DorsazoServerClient.instance.addListener(pkgChangedListener)
        }
        updateImpl("init")
    }

    private fun updateConfig(info: ConfigInfo, initial: Boolean) {
        synchronized(this) {
            if (initial && configInfo !== ConfigInfo.empty) {
                return
            }
            // An unchanged live config still reaches runPendingTasks, so the first live report
            // runs the queue even when it matches the cached config.
            if (configInfo == info) {
                if (!initial) {
                    runPendingTasks()
                }
                return
            }
            configInfo = info
            if (!initial) {
                storage.put("screenclient_config_info",
                    storage.codecOf(ConfigInfo.serializer()), info, null)
                val msg = "ScreenClient~ configInfoChanged: $info"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, msg)
                }
            }
        }
        configReady.open()
        for (listener in configListeners) {
            listener.onConfigChanged(info)
        }
        // Cached configs never trigger the pending tasks.
        if (!initial) {
            runPendingTasks()
        }
    }

    /**
     * Fetch state is only deduplicated: it is not cached, not persisted and has no ready signal.
     */
    private fun updateFetchState(state: ScreenFetchState) {
        synchronized(this) {
            if (fetchState == state) {
                return
            }
            fetchState = state
        }
        val sl = screenListeners
        for (listener in sl) {
            listener.onScreenFetchStateChanged(state)
        }
        val msg = "ScreenClient~ fetchStateChanged: $state"
        if (Logger.isLoggable("screen", 3)) {
            Logger.d("screen", null, msg)
        }
    }

    private fun updateOnOffs(onOffs: List<OnOffs>, initial: Boolean) {
        synchronized(this) {
            // Emptiness is the guard here, not a sentinel, so a live empty list does not block the
            // cache. For example, if live [] is stored and then cached [a] arrives, the guard
            // passes, [] differs from [a], and [a] is stored without being persisted.
            if (initial && this.onOffs.isNotEmpty()) {
                return
            }
            if (this.onOffs == onOffs) {
                if (initial) {
                    val sl = screenListeners
                    for (listener in sl) {
                        listener.onOnOffChanged(onOffs)
                    }
                }
                return
            }
            this.onOffs = onOffs
            if (!initial) {
                storage.put("screenclient_onoffs",
                    storage.codecOf(ListSerializer(OnOffs.serializer())), onOffs, null)
                val msg = "ScreenClient~ onOffChanged: $onOffs"
                if (Logger.isLoggable("screen", 3)) {
                    Logger.d("screen", null, msg)
                }
            }
        }
        onOffReady.open()
        val sl = screenListeners
        for (listener in sl) {
            listener.onOnOffChanged(onOffs)
        }
    }

    /**
     * Runs on the db task. Missing keys fall back to the sentinels, and each value is posted
     * separately to the main thread in the order screen, config, on/offs.
     */
    private fun restoreCached() {
        val cachedScreen = storage.get("screenclient_screen_info",
            ScreenInfo.serializer()) ?: ScreenInfo.EMPTY
        val cachedStr = storage.getString("screenclient_screen_str") ?: ""
        // The method reference is cast to an untyped function so it fits the generic
        // three-argument task.
        App.mainTask.postTask(Func3Task(this::updateScreen as (Any?, Any?, Any?) -> Any?, cachedScreen, cachedStr, true))
        val cachedConfig = storage.get("screenclient_config_info",
            ConfigInfo.serializer()) ?: ConfigInfo.empty
        App.mainTask.postTask(Func2Task(this::updateConfig as (Any?, Any?) -> Any?, cachedConfig, true))
        val cachedOnOffs = storage.get("screenclient_onoffs",
            ListSerializer(OnOffs.serializer())) ?: emptyList()
        App.mainTask.postTask(Func2Task(this::updateOnOffs as (Any?, Any?) -> Any?, cachedOnOffs, true))
    }

    /**
     * Listener lists may only be changed on the main thread, and the result comes from UniqueList.
     */
    fun removeScreenListener(listener: ScreenListener): Boolean {
        CommonUtils.assertMainThread()
        return screenListeners.remove(listener)
    }

    fun addConfigListener(listener: ConfigListener): Boolean {
        CommonUtils.assertMainThread()
        return configListeners.add(listener)
    }

    fun addScreenListener(listener: ScreenListener): Boolean {
        CommonUtils.assertMainThread()
        return screenListeners.add(listener)
    }

    /**
     * Returns null while the sentinel object itself is stored.
     */
    @Synchronized
    fun getConfigInfo(): ConfigInfo? {
        return if (configInfo === ConfigInfo.empty) null else configInfo
    }

    @Synchronized
    fun getScreenInfo(): ScreenInfo? {
        return if (screenInfo === ScreenInfo.EMPTY) null else screenInfo
    }

    /**
     * Uses the default timeout of -1, which waits with no limit.
     */
    fun awaitScreenInfo(): ScreenInfo = awaitScreenInfoTimeout()
    /**
     * A timeout of zero or less waits forever. After a timeout this returns the current value,
     * possibly ScreenInfo.EMPTY. Cached values are applied on the main thread, so blocking that
     * thread would keep them from arriving.
     */
    fun awaitScreenInfoTimeout(timeoutMs: Long = -1L): ScreenInfo {
        CommonUtils.assertNotMainThread()
        if (timeoutMs <= 0) {
            screenReady.block()
        } else {
            screenReady.block(timeoutMs)
        }
        // The field is read here without taking the lock.
        return screenInfo
    }

    fun removeConfigListener(listener: ConfigListener): Boolean {
        CommonUtils.assertMainThread()
        return configListeners.remove(listener)
    }

    companion object {
        /**
         * Built on the first getInstance call, and that is when main-thread setup gets posted.
         */
        private val lazyInstance by lazy { ScreenClient2() }

        @JvmStatic
        fun getInstance(): ScreenClient2 = lazyInstance
    }
}
