/*
 * Turns call arrays delivered by AadenCallManager into a menu list and publishes it through
 * CallnumModule's notify methods. Startup or reconfig registers callListener and starts the
 * manager, but only when the screen name contains "menu"; teardown removes the listener and stops
 * the manager. Each incoming JSON string is parsed to CallData, mapped to MenuItem with fixed
 * defaults, and emitted as {"menu":[...]} only when it differs from the previous list.
 */
package com.dorsazo.callnum.aaden

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.data.Status
import org.json.JSONObject
import app.screen.ScreenClient2
import app.util.Logger

class AadenCallProvider : CallnumModule("AadenPos", "waitready", 1, "Aaden") {
    private val tag = "AadenCallnum"
    private val callManager = AadenCallManager.get()
    private val appState = ScreenClient2.getInstance()
    /**
     * Last published list, compared by data-class equality to suppress repeat notifications.
     */
    private var menuItems = listOf<MenuItem>()
    private val gson = Gson()

    private val callListener = object : AadenCallManager.Listener {
        override fun onMessage(callArray: String) {
            Logger.warn(tag, "getcallArray")
            processCallArray(callArray)

        }

        override fun onStatusMessage(code: Int, message: String) =
            notifyStateChange(Status.info(message))

    }

    fun processCallArray(jsonString: String) {
        val itemList = parseMenuList(jsonString)

        // Only the size code and title come from the input; every other MenuItem field gets a
        // constant default.
        val menuItemsTemp = itemList.mapNotNull { item ->
            MenuItem(
                sizeCode = item.Size,
                sizeTitle = item.Size_Title,
                standardCallNumber=0,
                sizeUid = "",
                price = "0",
                servicePrice = "0",
                usingStatus = "1",
                packageGoodInfo = null

            )
        }
        // An identical array, such as the same two sizes sent again, returns without notifying. A
        // parse failure yields an empty list, which replaces a non-empty menu and is published.
        if (menuItemsTemp == menuItems) {
            return
        }

        menuItems = menuItemsTemp
        notifyStateChange(Status.info("菜单接口请求成功，已更新到菜单模板...，如果出现价格错误或者无价格请检查模板或者POS是否正常"))
        // 将List<MenuItem> 包装成一个 Map
        val logObject = mapOf("menu" to menuItemsTemp)
        val ljson = gson.toJson(logObject)
        notifyNewCall(JSONObject(ljson));
    }

    private fun startGetMenu() {

        // Shown first, so it stays visible when the screen name lacks "menu" and nothing is
        // started.
        notifyStateChange(Status.info("若长时间处于此步骤，请检查屏幕名称是否存在关键词:\"menu\""))
        appState.getScreenInfo()?.let {
            if (it.name.contains("menu"))
            {
                callManager.apply {
                    addListener(callListener)
                    startInit("1",2)
                }
            }
        }
    }

    data class CallData(
        val Size: String,
        val Size_Title: String
    )


    fun parseMenuList(jsonString: String): List<CallData> {

        val gson = Gson();
        val typeToken = object : TypeToken<List<CallData>>() {}.type

        return  try {
            // Input that does not start with "[" is read as an AadenServiceBase wrapper and its
            // data is taken; whitespace before a bare array also sends it down this branch.
            if (!jsonString.startsWith("[")) {
                val result = gson.fromJson(jsonString, AadenServiceBase::class.java)
                result.data
            } else {
                gson.fromJson(jsonString, typeToken)
            }

        } catch (e:Exception)
        {
            e.printStackTrace()
            emptyList()
        }
    }



    override fun onReconfig(config: JSONObject) {
        // Teardown runs first so the listener is not registered twice.
        onTeardown()
        startGetMenu()
    }

    override fun onStartup(config: JSONObject) {
        startGetMenu()
    }

    override fun onTeardown() {
        callManager.apply {
            removeListener(callListener)
            stop()
        }
    }
}
