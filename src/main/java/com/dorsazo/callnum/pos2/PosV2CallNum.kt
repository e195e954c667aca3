/*
 * Keeps a filtered price menu in sync and publishes it as call data. Startup or reconfiguration
 * reads the price settings, restores the last cached price content on the db task, registers the
 * menu and IM listeners, and schedules a fetch on the api task. Each fetch result is stored, with
 * the content in a file and the metadata in the key-value store. It is then filtered, checked
 * against the latest menu from the open-API listener and pushed through notifyNewCall, and a
 * recheck is scheduled 180 seconds later. mPriceFileInfo, mCacheSuperMenu and mCacheMenuJson are
 * shared by these paths, and mPriceConfig must be set before any fetch runs.
 */
package com.dorsazo.callnum.pos2

import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import app.util.Logger
import app.screen.ScreenClient2
import app.im.ImClient
import app.im.ImMessageListener
import app.dorsazo.client.KeyValueStore
import app.network.NetworkUtils2
import com.google.gson.Gson
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.callnum.qimai.QiMaiOpenManager
import com.dorsazo.shell.RemoteShell
import com.dorsazo.shell.ShellCommand
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The instance is normally obtained through get(); constructing it also registers the "pos2" shell
 * command.
 */
class PosV2CallNum : CallnumModule("posV2", "menuV2", 1, "super_menu_price") {
    private val mKv = KeyValueStore.getInstance()
    /**
     * True from a successful startup or reconfiguration until the next teardown.
     */
    private var mIsMenuOpen = false
    private var mPriceConfig: Config = Config.EMPTY
    private var mPriceFileInfo: FileInfo = FileInfo.EMPTY
    /**
     * The single pending fetch, if any; updatePrice and onTeardown cancel it before replacing or
     * clearing it.
     */
    private var mRecheckPriceTask: CancelableTask? = null

    private val openAPIManager = QiMaiOpenManager.get()
    /**
     * Filtered price menu as JSON, kept so that a later menu update can be checked against it.
     */
    private var mCacheSuperMenu = ""
    private val mGson = Gson()
    /**
     * Last "menu" array received from the open-API listener, or empty until one arrives.
     */
    private var mCacheMenuJson = ""

    val isMenuOpen: Boolean
        get() = mIsMenuOpen

    /**
     * Runs with the fetch result, and the error argument is not read. A null result keeps the
     * current price and only reschedules. The content goes to a file and the key-value store gets
     * a copy with empty content, so the stored record stays small and onStartup rereads the file.
     * The recheck is always scheduled 180 * 1000 = 180000 ms later.
     */
    private fun didGotPriceInfo(priceInfo: FileInfo?, err: Throwable?) {
        if (priceInfo != null) {
            mPriceFileInfo = priceInfo
            val zippedContent = priceInfo.zippedBase64
            App.dbTask.post(Func0Task {
                try {
                    val filePath = File(App.requireContext().filesDir, FILE_NAME_PRICE_CACHE)
                    filePath.writeText(zippedContent)
                    mKv.put(KV_POS2_PRICE_INFO, mKv.codecOf(FileInfo.serializer()), priceInfo.copy(zippedBase64 = ""))
                } catch (e: Exception) {
                    Logger.e(TAG, e, "save cache file error")
                }
            })

            notifyPriceChange()
        }
        updatePrice("reCheckPrice", DEFAULT_UPDATE_GAP * 1000)
    }

    /**
     * Returns null when no config info is available at all, and Config.EMPTY when the price
     * section is missing; callers treat both as not configured. A missing "encrytype" object
     * yields empty key and IV strings, since optString defaults to an empty string.
     */
    private fun fetchPriceConfig(): Config? {
        val cfg = ScreenClient2.getInstance().getConfigInfo() ?: return null
        val follow = cfg.get("super_menu_price") ?: return Config.EMPTY
        val enc = follow.optJSONObject("encrytype") ?: JSONObject()
        val url = follow.optString("price_url")
        val key = enc.optString("encryptionDESKey")
        val iv = enc.optString("encryptionIV")
        return Config(DEFAULT_UPDATE_GAP, url, key, iv)
    }

    /**
     * Runs on the api task, passing the current config and file info to the download; its result
     * goes to didGotPriceInfo.
     */
    private fun fetchPriceInfo(): FileInfo? {
        val client = CallNumManager.getInstance().getHttpClient()
        return with(StarbucksUtil) { client!!.downloadContent(mPriceConfig, mPriceFileInfo) }
    }

    /**
     * If decompression yields null, the stored content is parsed as is. Products and categories
     * with a null name, or a name containing any listed word, are dropped. The result is cached,
     * compared with the menu JSON and sent as a one-element array. Any error is only logged.
     */
    private fun notifyPriceChange() {
        try {
            val decompressPriceContent = StarbucksUtil.decompresses(mPriceFileInfo.zippedBase64) ?: mPriceFileInfo.zippedBase64
            // Leave out the excluded product and category names
            val rootObjectOld = mGson.fromJson(decompressPriceContent, RootObject::class.java)
            val rootObjectNew = RootObject()
            rootObjectOld.prodList.forEach {
                if (it.spuName != null
                    && !it.spuName.contains("团购")
                    && !it.spuName.contains("零售水杯季")
                    && !it.spuName.contains("周边")
                    && !it.spuName.contains("大师烘焙")) {
                    rootObjectNew.prodList.add(it)
                }
            }
            rootObjectOld.cateList.forEach {
                if (it.cateName != null
                    && !it.cateName.contains("团购")
                    && !it.cateName.contains("零售水杯季")
                    && !it.cateName.contains("周边")
                    && !it.cateName.contains("大师烘焙")) {
                    rootObjectNew.cateList.add(it)
                }
            }
            mCacheSuperMenu = mGson.toJson(rootObjectNew)
            CheckPriceHelper.get().checkMenuPrice(mCacheSuperMenu, mCacheMenuJson)
            val retJson = JSONObject(mCacheSuperMenu)
            val array = JSONArray()
            array.put(retJson)
            notifyNewCall(array)
        } catch (e: Exception) {
            Logger.e(TAG, e, "notifyPriceChange ~ error")
        }
    }

    /**
     * Cancels the pending fetch first, so repeated triggers within the delay collapse into one
     * fetch; the delay is in milliseconds.
     */
    private fun updatePrice(reason: String, delay: Long = 0) {
        Logger.d(TAG, null, "updatePrice reason: $reason , delay: $delay")
        mRecheckPriceTask?.let {
            it.cancel()
            mRecheckPriceTask = null
        }
        mRecheckPriceTask = App.apiTask.postDelayed(Func0Task {
            fetchPriceInfo()
        }.wrapFunction { result, err -> didGotPriceInfo(result as FileInfo?, err as Throwable?) }, delay)
    }

    /**
     * Tears down first so that listeners are not added twice and the old fetch is cancelled; if
     * the price section is gone, the module stays closed. Existing file info, including its url,
     * is kept, and a new one is built from the config url only when the current one has no url.
     */
    override fun onReconfig(config: JSONObject) {
        onTeardown()
        val priceConfig = fetchPriceConfig()
        if (priceConfig == null || priceConfig == Config.EMPTY) {
            return
        }
        mPriceConfig = priceConfig
        if (mPriceFileInfo.url.isEmpty()) {
            mPriceFileInfo = FileInfo(mPriceConfig.url)
        }
        mIsMenuOpen = true
        openAPIManager.addMenuListener(openAPIListener)
        ImClient.getInstance().addListener(imListener)
        updatePrice("reConfig", 1000)
    }

    /**
     * Unlike onReconfig, this restores cached content before the first fetch, so data can be shown
     * without waiting for the network.
     */
    override fun onStartup(config: JSONObject) {
        val priceConfig = fetchPriceConfig()
        if (priceConfig == null || priceConfig == Config.EMPTY) {
            return
        }
        mPriceConfig = priceConfig
        if (mPriceFileInfo.url.isEmpty()) {
            mPriceFileInfo = FileInfo(mPriceConfig.url)
        }
        try {
            App.dbTask.post(Func0Task {
                // A read failure replaces the stored record with FileInfo.EMPTY, so the next start
                // does not fail the same way.
                var info = try {
                    mKv.get(KV_POS2_PRICE_INFO, FileInfo.serializer())
                } catch (t: Throwable) {
                    Logger.e(TAG, t, "read kv error, maybe too big, remove it")
                    mKv.put(KV_POS2_PRICE_INFO, mKv.codecOf(FileInfo.serializer()), FileInfo.EMPTY)
                    null
                }
                if (info != null && info != FileInfo.EMPTY) {
                    var contentStr: String = info.zippedBase64
                    // Records saved by didGotPriceInfo hold empty content, so the content is read
                    // from the cache file instead.
                    if (contentStr.isEmpty()) {
                        val filePath = File(App.requireContext().filesDir, FILE_NAME_PRICE_CACHE)
                        if (filePath.exists()) {
                            try {
                                contentStr = filePath.readText()
                            } catch (e: Exception) {
                                Logger.e(TAG, e, "read cache file error")
                            }
                        }
                    }
                    // Nothing is published when neither the record nor the file has content.
                    if (contentStr.isNotEmpty()) {
                        mPriceFileInfo = info.copy(zippedBase64 = contentStr)
                        notifyPriceChange()
                    }
                }
            })
        } catch (e: Exception) {
            Logger.e(TAG, e, "onStartup Kv.readData ~ error ")
        }
        mIsMenuOpen = true

        openAPIManager.addMenuListener(openAPIListener)
        // The first fetch runs after 1000 ms, and later ones every 180 s through didGotPriceInfo.
        updatePrice("init", 1000)

        ImClient.getInstance().addListener(imListener)
    }

    private val imListener = object : ImMessageListener {
            override fun onNewMsg(from: String, msg: String) {
                val ctrlJson = ImClient.parseControlMessage(msg) ?: return
                // Only the price-data change command triggers a fetch; other control messages and
                // non-control text are ignored.
                if (ctrlJson.optString("cmd") != "dmb_prodprice_data_ch")
                    return
                updatePrice("im", 1000)
            }

            override fun onStateChanged(status: Int) {
            }

        }

    private val openAPIListener = object : QiMaiOpenManager.QiMaiMenuListener {
        // Keeps the previous menu when the first element has no "menu" array, but still rechecks
        // prices against the latest filtered price menu.
        override fun showMenuData(data: JSONArray?) {
            if (data == null) return
            val jsonObject = data.optJSONObject(0)
            val menuJson = jsonObject?.optJSONArray("menu")
            if (menuJson != null) {
                mCacheMenuJson = menuJson.toString()
            }
            CheckPriceHelper.get().checkMenuPrice(mCacheSuperMenu, mCacheMenuJson)
        }

        override fun onStatusMessage(type: Int, msg: String?) {
        }

    }

    /**
     * Leaves the cached price data and menu JSON in place, so a later startup or reconfiguration
     * can reuse them.
     */
    override fun onTeardown() {
        openAPIManager.removeMenuListener(openAPIListener)
        ImClient.getInstance().removeListener(imListener)
        mIsMenuOpen = false
        mRecheckPriceTask?.let {
            it.cancel()
            mRecheckPriceTask = null
        }
    }

    companion object {
        private val TAG: String = PosV2CallNum::class.java.simpleName
        /**
         * Single shared instance; creating it during class initialization runs init and registers
         * the shell handler.
         */
        private val mySelf = PosV2CallNum()

        private const val KV_POS2_PRICE_INFO = "pos2_price_info"
        private const val FILE_NAME_PRICE_CACHE = "pos2_price_cache.bin"
        /**
         * Recheck interval in seconds; it is multiplied by 1000 wherever a delay is scheduled.
         */
        private const val DEFAULT_UPDATE_GAP = 180L
        @JvmStatic
        fun get(): PosV2CallNum {
            return mySelf
        }
    }

    init {
        RemoteShell.getInstance().addHandler(PosV2Handler(this))
    }

    /**
     * Shell command that reads the host's private state for debugging; all output goes through
     * sendError.
     */
    private class PosV2Handler(val host: PosV2CallNum) : ShellCommand("pos2", "pos2 price debug & show",
            "pos2 [dump]: show current status when no args",
            "dump: dump current status") {

        override fun handleCmd(context: CmdOutput, params: Args) {
            // With no arguments this prints the status; "dump" adds the content size, and any
            // other argument prints nothing.
            if (params.positional.isEmpty()) {
                context.sendError(dumpStatus())
                return
            }
            when (params.positional[0]) {
                "dump" -> dump(context)
            }
        }

        private fun dump(context: CmdOutput) {
            val statusDump = dumpStatus()
            val priceContent = host.mPriceFileInfo.zippedBase64
            context.sendError(statusDump + "---------------------------------\n" +
                    "----------------- raw price content ----------------\n" +
                    "content size: ${priceContent.length}\n")
        }

        private fun dumpStatus(): String {
            return "current time: ${NetworkUtils2.formatTime(System.currentTimeMillis())}\n" +
                    "price config: ${host.mPriceConfig}\n" +
                    "price info: ${host.mPriceFileInfo.debug()}\n" +
                    "---------------------------------\n" +
                    "price info size: ${host.mPriceFileInfo.zippedBase64.length}\n"
        }
    }
}
