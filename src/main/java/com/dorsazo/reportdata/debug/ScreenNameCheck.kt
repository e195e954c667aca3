/*
 * Reads the current screen info once per onStart and reports which feature keyword its name
 * contains. Each matcher compiles its own case-insensitive pattern on every call and searches for
 * the keyword anywhere in the name, returning false for a null or empty name. A null screen info
 * gives notifyError with an empty detail. A name with no keyword, or an empty name, reports
 * nothing, and onAbort does nothing.
 */
package com.dorsazo.reportdata.debug

import android.text.TextUtils
import app.screen.ScreenClient2
import com.dorsazo.reportdata.DebugItem
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Reports at most one keyword; branches are tried in order mini, call, menu, topmenu and the first
 * match wins. A name with topmenu reports topmenu, not menu.
 */
class ScreenNameCheck : DebugItem("screen-name-check", "检查屏幕命名规格") {
    private val TAG = "ScreenNameCheck"

    /**
     * Obtained once when the item is constructed; onStart asks it for screen info each time it
     * runs.
     */
    private val screenClient: ScreenClient2 = ScreenClient2.getInstance()

    /*1.mini: 表示开启浮窗交互功能*/

    private fun matcherMini(screenName: String?): Boolean {
        return if (TextUtils.isEmpty(screenName)) {
            false
        } else {
            // The search is by substring, so "ABC-MINI" returns true.
            val pattern = Pattern.compile("mini", Pattern.CASE_INSENSITIVE)
            val matcher: Matcher = pattern.matcher(screenName)
            matcher.find()
        }
    }

    /*2.call: 表示开启叫号功能*/
    fun matcherCall(screenName: String?): Boolean {
        return if (TextUtils.isEmpty(screenName)) {
            false
        } else {
            val pattern = Pattern.compile("call", Pattern.CASE_INSENSITIVE)
            val matcher: Matcher = pattern.matcher(screenName)
            matcher.find()
        }
    }

    /*3.menu: 表示开启菜单功能*/
    fun matcherMenu(screenName: String?): Boolean {
        return if (TextUtils.isEmpty(screenName)) {
            false
        } else {
            val pattern = Pattern.compile("menu", Pattern.CASE_INSENSITIVE)
            val matcher: Matcher = pattern.matcher(screenName)
            matcher.find()
        }
    }
    /*4.topmenu: 表示开启TOP榜功能*/
    fun matcherTopMenu(screenName: String?): Boolean {
        return if (TextUtils.isEmpty(screenName)) {
            false
        } else {
            val pattern = Pattern.compile("topmenu", Pattern.CASE_INSENSITIVE)
            val matcher: Matcher = pattern.matcher(screenName)
            matcher.find()
        }
    }

    override fun onStart() {
        val screenInfo = this.screenClient.getScreenInfo()
        if (screenInfo == null) {
            notifyError("屏幕名称获取失败", "")
        } else {
            val screenName = screenInfo.name
            when {
                // A name like "Mini-Call" stops here, so call is never reported for it.
                matcherMini(screenName) -> {
                    notifyOk("当前屏幕名称有不区分的关键词[mini],即开启示例品牌浮窗交互功能")
                }
                matcherCall(screenName) -> {
                    notifyOk("当前屏幕名称有关键词[call],即开启叫号功能")
                }
                // "Shop-Menu" is reported here, but "Shop-TopMenu" also contains menu, so the
                // negated topmenu check is what sends it on to the next branch.
                matcherMenu(screenName) && !matcherTopMenu(screenName) -> {
                    notifyOk("当前屏幕名称有关键词[menu],即开启菜单功能")
                }
                matcherTopMenu(screenName) -> {
                    notifyOk("当前屏幕名称有关键词[topmenu],即开启Top榜功能")
                }
                // Empty names and names with no keyword both end without any notify call.
                TextUtils.isEmpty(screenName) -> {

                }
                else -> {
                }
            }
        }
    }

    override fun onAbort() {

    }
}
