/*
 * Periodically downloads a compressed policy payload on a private handler thread, keeps the latest
 * copy in a key-value store, and pushes the decompressed text to one listener. start loads the
 * settings and posts initPrice to the database task runner, which replays any stored copy and
 * triggers the first check. Each recheck hands its result to handleCheckResult, which applies a
 * changed payload and schedules the next check policy.updateGap seconds later.
 */
package app.httpcache

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.screen.ScreenClient2
import app.dorsazo.client.KeyValueStore
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.callnum.starbucks.FileInfo
import okhttp3.OkHttpClient
import org.json.JSONObject

class PolicyHelper {
    interface PolicyListener {
        fun onUpdate(price: String?)
        fun onError(error: String?)
    }

    private val handlerThread = HandlerThread("PolicyHelper").apply { start() }
    private val handler: Handler = Handler(handlerThread.looper)
    private val store = KeyValueStore.getInstance()
    private var policy: PolicyConfig = PolicyConfig.getDefault()
    private var currentPrice: FileInfo = FileInfo.EMPTY
    private var listener: PolicyListener? = null
    private var pendingListener: PolicyListener? = null
    private val recheckTask = Runnable { recheck() }

    fun start(listener: PolicyListener?) {
        this.listener = listener
        // loadPolicy gives null when no config info exists; the default then fails isValid, so no
        // checks are ever scheduled.
        policy = loadPolicy() ?: PolicyConfig.getDefault()

        App.dbTask.postTask(Func0Task { initPrice() })
    }

    fun stop() {
    }

    fun onProductSoldOut() {
        scheduleRecheck("im")
    }

    private fun handleCheckResult(price: FileInfo?, e: Throwable?) {
        if (e != null) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, e, "check price failed")
            }
            pendingListener?.onError("$e")
            pendingListener = null

            // On failure the next attempt still waits one full gap rather than retrying
            // immediately.
            scheduleRecheck("check-error", policy.updateGap)
            return
        }

        if (price != null) {
            applyPrice(price)
        }

        pendingListener?.onError("didUpdatePrice ~ $e")
        pendingListener = null

        scheduleRecheck("check-ok", policy.updateGap)
    }

    private fun loadPolicy(): PolicyConfig? {
        val configInfo = ScreenClient2.getInstance().getConfigInfo() ?: return null
        // Config info without this entry yields the default, which isValid rejects.
        val obj = configInfo.get("dmb_rpl_policy") ?: return PolicyConfig.getDefault()
        // A missing encryption block becomes an empty object, so key and iv fall back to empty
        // strings.
        val type = obj.optJSONObject("encrytype") ?: JSONObject()
        return PolicyConfig(
            updateGap = 180, // fixed, not read from the config
            url = obj.optString("data_url"),
            key = type.optString("encryptionDESKey"),
            iv = type.optString("encryptionIV")
        )
    }

    private fun initPrice() {
        var saved = store.get(KEY_INFO, FileInfo.serializer())
        if (saved == null) {
            saved = FileInfo.EMPTY
        }

        currentPrice = saved
        policy.key = ""
        policy.iv = ""
        // A stored copy is pushed to the listener at startup without being compared or saved
        // again.
        if (currentPrice != FileInfo.EMPTY) {
            applyPrice(currentPrice, updateNow = true)
        }
        //-------------post check task--------------------
        scheduleRecheck("start", delay = 0)
    }

    /**
     * With updateNow the payload is only decompressed and delivered; otherwise it is delivered,
     * made current and persisted only when it differs from currentPrice. A failed decompression
     * reaches the listener as an empty string.
     */
    private fun applyPrice(e: FileInfo?, updateNow: Boolean = false) {
        if (e == null) {
            return
        }
        var str = ""
        if (updateNow) {
            val temp = ResponseCacheHelper.decompress(e.zippedBase64)
            str = temp ?: ""
            listener?.onUpdate(str)
        } else if (currentPrice != e) {
            val temp = ResponseCacheHelper.decompress(e.zippedBase64)
            str = temp ?: ""
            listener?.onUpdate(str)
            currentPrice = e

            store.put(KEY_INFO, store.codecOf(FileInfo.serializer()), e, null)
        }
    }

    private fun scheduleRecheck(s: String, delay: Long = 0) {
        val msg = "recheckPrice[$s], delay: $delay"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, null, msg)
        }

        // Removing first keeps at most one pending check, so a sold-out message with delay 0
        // replaces a check queued minutes ahead.
        handler.removeCallbacks(recheckTask)
        if (!policy.isValid()) {
            listener?.onError("Wrong price config: $policy")
            return
        }

        // Delay is in seconds: the fixed gap of 180 becomes 180000 ms.
        handler.postDelayed(recheckTask, delay * 1000)
    }

    private fun recheck() {
        handleCheckResult(downloadPrice(policy, currentPrice), null)
    }

    private fun downloadPrice(config: PolicyConfig, info: FileInfo): FileInfo? {
        // check config
        if (!config.isValid()) {
            return null
        }
        var current = info
        // Without a saved URL the fetch starts from a fresh record built from the configured URL.
        if (current.url.isEmpty()) {
            current = FileInfo(config.url)
        }
        val client: OkHttpClient = CallNumManager.getInstance().getHttpClient()
        val temp = try {
            with(ResponseCacheHelper) { client.fetch(config, current) }
        } catch (e: Throwable) {
            val msg = "download price failed: $e"
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, null, msg)
            }
            // On a failed fetch the passed-in record is returned; recheck passes currentPrice, so
            // applyPrice sees no change and delivers nothing.
            info
        }
        return temp
    }

    companion object {
        private const val TAG = "PolicyHelper"
        private const val KEY_INFO = "starbucks_replace_info2"

        /**
         * The shared instance starts its handler thread as soon as it is created.
         */
        val instance = PolicyHelper()
    }
}
