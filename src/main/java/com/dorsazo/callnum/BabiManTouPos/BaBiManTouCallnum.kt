/*
 * Polls a menu endpoint every 30 seconds while the screen's name contains "menu". It turns the
 * returned categories and products into MenuData items, then fetches advertisement data and pushes
 * one combined JSON object through notifyNewCall. onStartup, onReconfig and the screen and config
 * callbacks all funnel into startGetMenu, which decides whether polling runs and posts the first
 * MSG_MENU message. The main-thread handler runs menuApi on each message and reschedules itself,
 * and menuApi's callback chains into parseMenuData and then advertisementApi. The lastSent fields
 * hold what was last pushed, so unchanged results are not sent again.
 */
package com.dorsazo.callnum.BabiManTouPos

import android.os.Handler
import android.text.TextUtils
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import app.screen.ConfigListener
import app.screen.ScreenClient2
import app.screen.ScreenListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.core.MenuData
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Status
import com.dorsazo.net.makeRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

class BaBiManTouCallnum : CallnumModule("babimantouPos", "menuSoldOut", 1, "babi_call") {
    companion object {
        const val TAG = "BaBiManTouCallnum"
    }


    /**
     * Configuration from onStartup or onReconfig; it is null after stopGetMenu, which makes
     * startGetMenu return immediately.
     */
    private var mConfig: JSONObject? = null
    /**
     * Created lazily by mainHandler() and kept, so every later call reuses the same main-looper
     * handler.
     */
    private var mMainHandler: Handler? = null

    /**
     * Shared client whose screen name gates polling; its listeners are registered in startGetMenu
     * and removed in stopGetMenu.
     */
    private val mScreenClient = ScreenClient2.getInstance()
    /**
     * Pending request handles: each new request cancels the previous one, and the callback clears
     * the field once it runs.
     */
    private var menuTask: CancelableTask? = null
    private var advertisementTask: CancelableTask? = null
    /**
     * Interval in milliseconds between MSG_MENU runs: 30 * 1000 = 30000, so the menu is refetched
     * every 30 seconds.
     */
    private val MENU_API_DELAY = 30 * 1000L
    private val mGson = Gson()


    /**
     * Both this listener and configListener rerun startGetMenu, so renaming the screen or changing
     * config starts or stops polling.
     */
    private val screenListener = object : ScreenListener {
        override fun onScreenFetchStateChanged(state: ScreenFetchState) {
        }

        override fun onScreenInfoChanged(info: ScreenInfo, apiStr: String) {
            startGetMenu()
        }
    }

    private val configListener = object : ConfigListener {

        override fun onConfigChanged(config: ConfigInfo) {
            startGetMenu()
        }

        override fun onConfigExtraInfo(key: String, info: String) {
        }
    }

    /**
     * Message what code for menu polling; the message obj is the ApiBody used for the requests.
     */
    private val MSG_MENU = 18
    data class ApiBody(
        val token: String, val shopIp: String
    )

    private val gson = Gson()


    // 记录上一次发送的数据，用于去重
    private var lastSentMenuData: String? = null  // 只存储 menu 数据
    private var lastSentAdvertisement: String? = null  // 存储 advertisement JSON 字符串
    private var lastSentAdSuccess: Boolean? = null  // 存储广告成功标志
    private var lastSentAdError: String? = null  // 存储广告错误信息

    /**
     * The lastSentMenuData parameter shadows the field of the same name. Bare uses read the new
     * menu JSON passed from parseMenuData, while this.lastSentMenuData writes the dedup record.
     * Every branch builds a payload and asks isDataChanged, and only on true updates all four
     * lastSent fields together and calls notifyNewCall.
     */
    private fun advertisementApi(body: ApiBody, lastSentMenuData:String) {
        advertisementTask?.cancel()
        advertisementTask = null

        val request = BaBiAdvertisementApi( body.shopIp, body.token)
        advertisementTask = makeRequest<JSONObject>(request) { response, error ->
            advertisementTask = null
            error?.let { err ->
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.errorThrowable(TAG, err, "menuApi error ~ ")
                }

                val detailErr = err.message ?: ""
                val adError: String
                if (detailErr.isEmpty()) {
                    adError = "示例品牌广告接口请求失败，失败原因：" + err.message
                    // An info status is posted on every advertisement failure, even when the
                    // payload below is unchanged and not resent.
                    notifyStateChange(Status.info(adError))
                } else {
                    adError = "示例品牌广告接口请求失败，失败原因：" + detailErr
                    notifyStateChange(Status.info(adError))
                }

                // 将错误信息包含在新属性中，然后通知
                try {
                    // The failure payload keeps the menu but carries an empty advertisement
                    // object, adSuccess false and the error text, so the receiver still gets the
                    // menu.
                    val menuArray = JSONArray(lastSentMenuData)
                    val result = JSONObject().apply {
                        put("menu", menuArray)
                        put("advertisement", JSONObject()) // advertisement 为 JSONObject 格式
                        put("adSuccess", false) // 添加广告成功标志
                        put("adError", adError) // 添加错误信息
                    }

                    // 比较菜单数据是否改变（advertisement此时为null，adSuccess=false，adError为错误信息）
                    val shouldSend = isDataChanged(lastSentMenuData, null, false, adError)
                    if (shouldSend) {
                        this.lastSentMenuData = lastSentMenuData
                        lastSentAdvertisement = null
                        lastSentAdSuccess = false
                        lastSentAdError = adError
                        notifyNewCall(result)
                    } else {
                        Logger.debug(TAG, "广告失败但数据未变化，不发送")
                    }
                } catch (e: Exception) {
                    // Reached when the menu string is not a JSON array; the dedup record is reset
                    // to a null menu and an empty object is pushed.
                    e.printStackTrace()
                    // 如果解析失败，发送空的 JSON 对象
                    val shouldSend = isDataChanged(null, null, false, adError)
                    if (shouldSend) {
                        this.lastSentMenuData = null
                        lastSentAdvertisement = null
                        lastSentAdSuccess = false
                        lastSentAdError = adError
                        notifyNewCall(JSONObject())
                    }
                }
                // Returns here so the success path below does not run for a failed request.
                return@makeRequest
            }
            // 组合 menu 和 advertisement 数据
            try {
                // 解析 menu 数据
                val menuArray = JSONArray(lastSentMenuData)

                // 解析 advertisement 数据
                val advertisementJson = response?.toString() ?: "{}"


                // 构建完整的 JSON 对象
                val result = JSONObject().apply {
                    put("menu", menuArray)
                    put("advertisement", response) // 直接添加 JSONObject
                    put("adSuccess", true) // 添加广告成功标志
                }

                // 比较菜单数据是否改变（advertisement如果改变也需要发送）
                val shouldSend = isDataChanged(lastSentMenuData, advertisementJson, true, null)
                if (shouldSend) {
                    this.lastSentMenuData = lastSentMenuData
                    lastSentAdvertisement = advertisementJson
                    lastSentAdSuccess = true
                    lastSentAdError = null
                    // This success status is posted only when the data changed, unlike the one in
                    // parseMenuData, which is posted on every successful parse.
                    notifyStateChange(Status.info("示例品牌菜单接口请求成功，已更新到菜单模板...，如果出现价格错误或者无价格请检查模板或者POS是否正常"))
                    notifyNewCall(result)
                } else {
                    Logger.debug(TAG, "广告成功但数据未变化，不发送")
                }
            } catch (e: Exception) {
                // Fallback when combining fails: the bare menu array is sent instead of an object,
                // and if that also fails, an empty array is sent.
                e.printStackTrace()
                // 如果解析失败，只发送 menu 数据
                try {
                    val menuArray = JSONArray(lastSentMenuData)
                    val errorMsg = "组合数据失败"
                    val shouldSend = isDataChanged(lastSentMenuData, null, false, errorMsg)
                    if (shouldSend) {
                        this.lastSentMenuData = lastSentMenuData
                        lastSentAdvertisement = null
                        lastSentAdSuccess = false
                        lastSentAdError = errorMsg
                        notifyNewCall(menuArray)
                    }
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    val errorMsg = "解析数据失败"
                    val shouldSend = isDataChanged(null, null, false, errorMsg)
                    if (shouldSend) {
                        this.lastSentMenuData = null
                        lastSentAdvertisement = null
                        lastSentAdSuccess = false
                        lastSentAdError = errorMsg
                        notifyNewCall(JSONArray())
                    }
                }
            }
        }
    }

    /**
     * 判断数据是否改变
     * @param newMenuData 新的 menu 数据（JSON 字符串）
     * @param newAdvertisement 新的 advertisement 数据（JSON 字符串，可能为 null）
     * @param newAdSuccess 新的广告成功标志
     * @param newAdError 新的广告错误信息（可能为 null）
     * @return true 表示数据已改变，false 表示数据未改变
     */
    private fun isDataChanged(
        newMenuData: String?,
        newAdvertisement: String?,
        newAdSuccess: Boolean,
        newAdError: String?
    ): Boolean {
        // 如果从未发送过数据，返回 true（需要发送）
        if (lastSentMenuData == null && lastSentAdvertisement == null) {
            // Both null means nothing has been pushed yet, or the last push carried neither menu
            // nor advertisement (an error-only push), so these states always resend.
            return true
        }

        // 比较 menu 数据
        val menuChanged = when {
            newMenuData == null && lastSentMenuData == null -> false
            newMenuData == null || lastSentMenuData == null -> true
            else -> newMenuData != lastSentMenuData
        }

        // 比较广告成功标志
        val adSuccessChanged = lastSentAdSuccess != newAdSuccess

        // 比较广告数据
        val adDataChanged = when {
            // Only the part relevant to the new outcome is compared: advertisement JSON on
            // success, error text on failure. A switch between success and failure is already
            // caught by adSuccessChanged.
            newAdSuccess -> {
                // 广告请求成功：比较 advertisement 数据
                when {
                    newAdvertisement == null && lastSentAdvertisement == null -> false
                    newAdvertisement == null || lastSentAdvertisement == null -> true
                    else -> newAdvertisement != lastSentAdvertisement
                }
            }
            else -> {
                // 广告请求失败：比较错误信息
                when {
                    newAdError == null && lastSentAdError == null -> false
                    newAdError == null || lastSentAdError == null -> true
                    else -> newAdError != lastSentAdError
                }
            }
        }

        // 如果任一数据改变，则认为有变化
        return menuChanged || adSuccessChanged || adDataChanged
    }

    /**
     * Returns the cached handler, or creates one on the main looper and stores it through also. On
     * MSG_MENU it calls menuApi and then reposts the same ApiBody after MENU_API_DELAY, so polling
     * continues until removeMessages or removeCallbacksAndMessages clears it.
     */
    private fun mainHandler(): Handler {
        mMainHandler?.let { return it }
        return Handler(App.requireContext().mainLooper) {
            when (it.what) {
                MSG_MENU -> {
                    val body = it.obj as ApiBody
                    menuApi(body)

                    val msg = mMainHandler?.obtainMessage(MSG_MENU, body) ?: return@Handler false
                    mMainHandler?.sendMessageDelayed(msg, MENU_API_DELAY)
                }
            }
            false
        }.also { mMainHandler = it }
    }

    /**
     * Case-insensitive substring search: "Lobby-MENU-2" and "menuboard" match, while "Lobby" and
     * an empty name do not.
     */
    private fun matcherMenu(name:  String):Boolean{
        if (TextUtils.isEmpty(name)){
            return false
        }
        val pattern = Pattern.compile("menu",Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher( name)

        return matcher.find()
    }

    /**
     * Fetches the menu as a raw string. On error it only posts a status and leaves the dedup
     * record untouched. On success it passes the body to parseMenuData together with the same
     * ApiBody, which is used for the advertisement request.
     */
    private fun menuApi(body: ApiBody) {
        menuTask?.cancel()
        menuTask = null
        val request = BaBiMenuApi(body.shopIp, body.token)
        menuTask = makeRequest<String>(request) { response, error ->
            menuTask = null
            error?.let { err ->
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.errorThrowable(TAG, err, "menuApi error ~ ")
                }
                val detailErr = err.message ?: ""
                if (detailErr.isEmpty()) {
                    notifyStateChange(Status.info("示例品牌菜单接口请求失败，失败原因：" + err.message))
                } else {
                    notifyStateChange(Status.info("示例品牌菜单接口请求失败，失败原因：" + detailErr))
                }
                return@makeRequest
            }
            // 调用解析数据
            parseMenuData(response!!,body)
        }
    }

    /**
     * Flattens each category's products into one MenuData per product, each with a single
     * UnitsBean whose three price fields all take product.price, or "0" when it is null.
     */
    private fun parseMenuData(menuData: String,body: ApiBody) {
        try {
            //解析 JSON 数据
            val type = object : TypeToken<List<BaBiMenuData>>() {}.type
            val menuResponse: List<BaBiMenuData> = gson.fromJson(menuData, type)
            val menuItems = mutableListOf<MenuData>()
            for (item in menuResponse) {
                val category = item.category
                val products = item.products
                for (product in products) {
                    val item =MenuData()
                    item.foodName =product.name
                    item.foodCategoryCode =category.id
                    item.foodCategoryName =category.name
                    item.foodImage =product.picture
                    val unitsBean = MenuData.UnitsBean().apply {
                        this.price = product.price?.toString() ?:"0"
                        this.vipPrice = product.price?.toString() ?:"0"
                        this.originalPrice = product.price?.toString() ?:"0"
                        this.unit = product.spec
                        this.localValue = "100" // 默认值，如果未上架或已售罄，则设为"0"
                    }
                    // Stock value is "100" only when onSell is true and sellOut is not true. For
                    // example, onSell=true with sellOut=null gives "100", onSell=true with
                    // sellOut=true gives "0", and onSell null or false gives "0".
                    if (product.onSell == true) {
                        unitsBean.localValue = if (product.sellOut == true) "0" else "100"
                    }else{
                        unitsBean.localValue = "0"
                    }
                    item.units.add(unitsBean)
                    menuItems.add(item)
                }
            }
            notifyStateChange(Status.info("示例品牌菜单接口请求成功，已更新到菜单模板...，如果出现价格错误或者无价格请检查模板或者POS是否正常"))
            // The menu list is serialized to a JSON string here; advertisementApi parses it back
            // into a JSONArray and uses the string for change detection.
            val lastMenuData = gson.toJson(menuItems)
            advertisementApi(body,lastMenuData)
        } catch (e: Exception) {
            if (Logger.isLoggable(TAG, 6)) {
                Logger.errorThrowable(TAG, e, "parseMenuData error ~ ")
            }
            notifyStateChange(Status.info("解析菜单数据失败"))
        }
    }

    private fun startGetMenu() {
        // Requires mConfig and a non-empty entityid; otherwise it returns without registering
        // listeners or touching pending messages.
        val tmpConfig = mConfig ?: return
        val brandId = tmpConfig.optString("entityid")
        val shopId = "YOUR_API_TOKEN"
        if (shopId.isEmpty() || brandId.isNullOrEmpty()) {
            return
        }
        notifyStateChange(Status.info("示例品牌[菜单功能]配置成功并下发，正在检查屏幕名称是否包含[menu]..."))

        val body = ApiBody(shopId, brandId)

        val screenName = mScreenClient.getScreenInfo()?.name ?: ""
        // Listeners are added before the name check so that later renames can re-enter this method
        // even while polling is off.
        mScreenClient.addScreenListener(screenListener)
        mScreenClient.addConfigListener(configListener)
        // Polling starts only when the name contains "menu", and stops when it no longer does.
        if (TextUtils.isEmpty(screenName) || !matcherMenu(screenName)) {
            mainHandler().removeMessages(MSG_MENU)
            return
        }
        notifyStateChange(Status.info("示例品牌[菜单功能]配置成功,屏幕名称命名正确，正在请求菜单接口..."))

        // Removing pending MSG_MENU first keeps a single polling chain when this method runs
        // repeatedly; the new message runs at once and then reschedules every 30 seconds.
        mainHandler().removeMessages(MSG_MENU)
        val msg = mainHandler().obtainMessage(MSG_MENU, body)
        mainHandler().sendMessage(msg)
    }

    private fun stopGetMenu() {
        // Clearing the config first makes any listener-triggered startGetMenu return early.
        mConfig = null

        mScreenClient.removeScreenListener(screenListener)
        mScreenClient.removeConfigListener(configListener)
        // Drops queued MSG_MENU messages, ending the polling chain; requests already in flight are
        // not cancelled here.
        mainHandler().removeCallbacksAndMessages(null)
    }

    override fun onReconfig(config: JSONObject) {
        // Teardown sets mConfig to null, so the new config has to be assigned after it.
        onTeardown()
        mConfig = config
        startGetMenu()
    }

    override fun onStartup(config: JSONObject) {
        mConfig = config
        startGetMenu()
    }

    override fun onTeardown() {
        stopGetMenu()
    }
}
