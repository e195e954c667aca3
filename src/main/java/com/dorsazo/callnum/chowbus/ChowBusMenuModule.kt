/*
 * Drives a repeating chain of network requests that turns a remote menu into MenuData entries
 * pushed out as a new call. Startup or reconfig stores the config. If it has an entityid and the
 * screen name contains "menu", the module registers screen and config listeners and posts a token
 * message to a main-looper Handler. The token step reschedules itself hourly and, on success,
 * posts a menu request. The menu result, or the configured menu id when the body is empty, feeds a
 * meal request that repeats every minute. Meal JSON is parsed into items that have a size option
 * and forwarded only when the list changed, and teardown clears config, listeners, queued messages
 * and request tasks.
 */
package com.dorsazo.callnum.chowbus

import android.os.Handler
import android.os.Message
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import app.screen.ConfigListener
import app.screen.ScreenClient2
import app.screen.ScreenListener
import app.util.Logger
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.core.MenuData
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Status
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.makeRequest
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.regex.Pattern

class ChowBusMenuModule : CallnumModule("chowBusPos", "waitready", 1, "chowbus_call"){
    private var handler: Handler? = null
    private var menuTask: CancelableTask? = null
    private var tokenTask: CancelableTask? = null
    private var mealTask: CancelableTask? = null
    /**
     * Fallback id read from config info under chowbus_group_info, used only when the menu API
     * returns an empty body.
     */
    private var menuId: String = ""
    private val menuPattern = Pattern.compile("menu", Pattern.CASE_INSENSITIVE)
    private val callNumService = ScreenClient2.getInstance()
    private val gson = Gson()
    private var config:JSONObject?=null
    /**
     * Empty until the first non-empty token response; passed to both the menu and meal APIs.
     */
    private var token = ""
    private var entityId = ""
    /**
     * Last list forwarded by notifyNewCall; parseMenu compares with == against it to avoid
     * re-sending an equal menu.
     */
    private var menuItems: List<MenuData> = ArrayList()

    //请求餐点信息
    private fun requestMeal(id: String) {
        // Cancels any earlier meal request before starting one, so a new id does not leave the old
        // request running.
        mealTask?.cancel()
        mealTask = makeRequest(ChowBusMealApi(id, entityId, token)) { json: String?, error: NetCoreException? ->
            mealTask = null
            if (error != null) {
                reportRequestError("mealApi", error)
            } else {
                // Assumes a non-null body whenever no error is reported.
                parseMenu(json!!)
            }
        }
    }

    //请求菜单信息
    private fun requestMenu() {
        menuTask?.cancel()
        menuTask = makeRequest(ChowBusMenuListApi(entityId,token)) { json: String?, error: NetCoreException? ->
            menuTask = null
            if (error != null) {
                reportRequestError("menuApi", error)
            } else if (json == ""){
                if(menuId != ""){
                    // Dropping queued meal messages replaces the old one-minute loop with one for
                    // the new id instead of running two loops side by side.
                    getHandler().removeMessages(WHAT_REQUEST_MEAL)
                    val meal = getHandler().obtainMessage(WHAT_REQUEST_MEAL, menuId)
                    getHandler().sendMessage(meal)
                }else{
                    notifyStateChange(Status.info("自动获取ID为空，配置ID也为空"))
                }
            }else {
                getHandler().removeMessages(WHAT_REQUEST_MEAL)
                val meal = getHandler().obtainMessage(WHAT_REQUEST_MEAL, json)
                getHandler().sendMessage(meal)
            }
        }
    }

    //请求chowbus令牌信息
    private fun requestToken() {
        tokenTask?.cancel()
        tokenTask = makeRequest(ChowBusTokenApi()) { json: String?, error: NetCoreException? ->
            tokenTask = null
            if (error != null) {
                reportRequestError("tokenApi", error)
                return@makeRequest
            }
            // An empty token stops the chain here until the next hourly token message retries.
            if (json!!.isEmpty()) {
                return@makeRequest
            }
            token = json
            val menu = getHandler().obtainMessage(WHAT_REQUEST_MENU)
            getHandler().sendMessage(menu)
        }
    }

    /**
     * Creates the Handler on first use, bound to the main looper, and caches it, so every request
     * step and callback posting runs through one queue.
     */
    private fun getHandler(): Handler {
        return handler ?: Handler(App.requireContext().mainLooper, Handler.Callback { msg: Message ->
            when (msg.what) {
                //获取token
                WHAT_REQUEST_TOKEN -> {
                    notifyStateChange(Status.info("chowbus正在请求token接口..."))
                    Logger.error("ChowBusCallNum","正在获取token")
                    requestToken()
                    // The token step queues its own next run every 3,600,000 ms (60 * 60 * 1000),
                    // so the token refreshes hourly until messages are cleared.
                    getHandler().sendMessageDelayed(getHandler().obtainMessage(WHAT_REQUEST_TOKEN), 60 * 60 * 1000)
                }
                //获取菜单
                WHAT_REQUEST_MENU -> {
                    Logger.error("ChowBusCallNum","正在获取menu")
                    notifyStateChange(Status.info("chowbus正在请求menu接口..."))
                    requestMenu()
                }
                //获取餐点信息
                WHAT_REQUEST_MEAL -> {
                    if (msg.obj != null) {
                        Logger.error("ChowBusCallNum","正在获取meal,當前id爲"+msg.obj)
                        notifyStateChange(Status.info("chowbus正在请求meal接口..."))
                        requestMeal(msg.obj.toString())
                        // Re-queues the same id every 60,000 ms; the loop ends only when
                        // removeMessages or removeCallbacksAndMessages clears it.
                        getHandler().sendMessageDelayed(getHandler().obtainMessage(WHAT_REQUEST_MEAL, msg.obj), 60 * 1000)
                    }
                }
            }
            true
        }).also { handler = it }
    }

    private fun reportRequestError(type: String, e: Exception) {
        notifyStateChange(Status.info("chowbus${type}接口请求失败，失败原因：${e.message ?: e.toString()}"))
        val err = "$type error"
        if ( Logger.isLoggable("ChowBusCallNum", 6) ) {
            Logger.errorThrowable("ChowBusCallNum", e, err)
        }
    }

    //配置
    private fun startGetMenu() {
        // Without a config, or without an entityid in it, nothing is scheduled.
        val conf = config ?: return
        val entityIdConf = conf.optString("entityid")
        if(entityIdConf == ""){
            return
        }
        // menuId is only overwritten when config info yields a non-null value; otherwise the
        // previous id stays.
        readMenuId()?.let { menuId = it }
        if (entityIdConf.isNullOrEmpty()) {
           return
        }
        entityId = entityIdConf
        notifyStateChange(Status.info("chowbus[菜单功能]配置成功并下发，正在检查屏幕名称是否包含[menu]..."))
        //判断菜单功能上线是否需要屏幕名称包含menu
        val mScreenInfo = callNumService.getScreenInfo()
        // Screens whose name lacks "menu" return before listeners are added or any request is
        // queued.
        if (!isMenuScreen(mScreenInfo?.name)) {
            return
        }
        //开启服务设备监听
        callNumService.addScreenListener(screenListener)
        callNumService.addConfigListener(configListener)
        notifyStateChange(Status.info("chowbus[菜单功能]配置成功,屏幕名称命名正确，正在请求菜单接口..."))
        // Clears every pending token, menu and meal message so a restart begins one fresh cycle
        // rather than stacking extra hourly and minutely loops.
        getHandler().removeCallbacksAndMessages(null)
        val msgToken = getHandler().obtainMessage(WHAT_REQUEST_TOKEN)
        getHandler().sendMessage(msgToken)
    }

    private fun stopGetMenu() {
        // With config null, a later listener callback reaching startGetMenu returns at once.
        config = null
        callNumService.removeScreenListener(screenListener)
        callNumService.removeConfigListener(configListener)
        getHandler().removeCallbacksAndMessages(null)
        menuTask?.cancel()
        tokenTask?.cancel()
        mealTask?.cancel()
        menuTask = null
        tokenTask = null
        mealTask = null
    }

    private fun isMenuScreen(name: String?): Boolean {
        // find() matches anywhere and ignores case, e.g. "Front Menu 2" qualifies while "Lobby" or
        // an empty name does not.
        return name != null && name.isNotEmpty() && menuPattern.matcher(name).find()
    }

    private fun parseMenu(json: String) {
        val type = object : TypeToken<ChowbusMenuData?>(){}.type
        val chowbusMenu: ChowbusMenuData? = try {
            gson.fromJson(json, type)
        } catch (e: JsonParseException) {
            reportRequestError("mealApi", e)
            return
        }
        val menuItems = mutableListOf<MenuData>()
        // A missing data block or item list becomes an empty list, which still goes through the
        // change check below.
        val itemsData = chowbusMenu?.innerData?.menuItems ?: emptyList()
        Logger.error("ChowBusCallNum","item$itemsData")
        try {
            // 遍历商品列表
            for (item in itemsData) {
                val menuData = MenuData()
                var hasSize = false
                // 处理规格选项
                item.customizedProperties?.forEach { option ->
                    // 只保留名称包含"size"的规格
                    if (option.name.contains("size")) {
                        hasSize = true
                        // If an item has several size properties, their options are all appended
                        // to the same MenuData.
                        menuData.foodCode = item.id
                        menuData.foodName = item.foreignName
                        // 处理具体规格项
                        option.customizedOptions?.forEach { spec ->
                            val units = MenuData.UnitsBean()
                            // 计算最终价格（单位元）
                            spec.priceInCents?.let {
                                    // Option price is added to the base price, e.g. 1200 + 250
                                    // cents gives 14.5; with no option price, 1200 alone gives
                                    // 12.0.
                                    priceInCents -> units.price = ((priceInCents + item.menuPriceInCents) / 100.0).toString()
                            } ?:run {
                                units.price = (item.menuPriceInCents / 100.0).toString()
                            }
                            units.unit = spec.foreignName
                            // Only a stock of exactly 0 marks the unit as "0"; any other value,
                            // including the default for a missing stock, gives "100".
                            units.localValue = if(item.stock == 0){"0"}else{"100"}
                            menuData.units.add(units)
                        }
                    }
                }
                if (hasSize) {
                    menuItems.add(menuData)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Logger.error("ChowBusCallNum", Unit.toString())
        }
        Logger.error("ChowBusCallNum","getmenuItems$menuItems")
        if (menuItems == this.menuItems) {
            return
        }
        this.menuItems = menuItems
        notifyStateChange(Status.info("菜单接口请求成功，已更新到菜单模板...，如果出现价格错误或者无价格请检查模板或者POS是否正常"))
        val data = mapOf("menu" to menuItems)
        // Sends the list wrapped as {"menu": [...]}, serialized by Gson and re-parsed into a
        // JSONObject.
        notifyNewCall(JSONObject(gson.toJson(data)))
    }

    //屏幕变化监听
    private val screenListener = object : ScreenListener {
        override fun onScreenInfoChanged(info: ScreenInfo, apiStr: String) {
           // Any screen info change re-runs the full start path, including the name check and a
           // fresh token cycle.
           startGetMenu()
        }

        override fun onScreenFetchStateChanged(state: ScreenFetchState) {

        }
    }

    //配置变化监听
    private val configListener = object : ConfigListener {
        override fun onConfigChanged(config: ConfigInfo) {
          startGetMenu()
        }

        override fun onConfigExtraInfo(key: String, info: String) {
        }
    }

    //mododule接口重写
    override fun onReconfig(config: JSONObject) {
        // Teardown runs first, so the config it nulls is then restored before restarting.
        onTeardown()
        this.config = config
        startGetMenu()
    }

    override fun onStartup(config: JSONObject) {
        this.config = config
        startGetMenu()
    }

    override fun onTeardown() {
        stopGetMenu()
    }

    protected fun readMenuId(): String? {
        val confInfo = callNumService.getConfigInfo() ?: return null
        // Returns null when config info is absent or has no chowbus_group_info, which keeps the
        // current menuId.
        val json = confInfo.get("chowbus_group_info")
        if (json == null) {
            Logger.error("callnum", "getRst_group_info ~ [rst_group_info] is null")
            return null
        }
        return json.optString("menu_id")
    }

    companion object Const {
        /**
         * Message codes for the three request steps handled in getHandler.
         */
        const val WHAT_REQUEST_TOKEN = 33
        const val WHAT_REQUEST_MENU = 34
        const val WHAT_REQUEST_MEAL = 35
    }
}
