/*
 * Callnum plugin that bridges a ShuYiLocalPosHelper to CallnumModule notifications. Startup and
 * reconfig read entityid from the config and start a helper only when it is non-empty, while
 * reconfig and teardown first stop and drop the current helper. The shared listener forwards call
 * arrays and menu-order arrays alike as new calls and status messages as info states, ignoring
 * statistics and online changes.
 */
package callnum3

import app.callnum.presenter.CallNumPresenter
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.shuyi.menu.ShuYiLocalPosHelper
import com.dorsazo.data.Status
import org.json.JSONArray
import org.json.JSONObject

/**
 * 叫号: POS 点餐插件
 */
class ShuyiCallnumModule : CallnumModule("shuyiPos","waitready", 1, "shuyi_call_config") {
    private val tagName = "ShuYiCallnum"
    private var menu : ShuYiLocalPosHelper? = null
    /**
     * A missing entityid yields an empty string, which startMenu treats as a reason to start no
     * helper.
     */
    private fun readEntityId(json: JSONObject) = json.optString("entityid", "")!!
    private fun startMenu(json: JSONObject) {
        val entityid = readEntityId(json)
        if (entityid.isEmpty()) return
        menu = ShuYiLocalPosHelper()
        menu?.apply {
            addListener(listener)
            start2("shuyiPos", entityid)
        }
    }
    private fun stopMenu() {
        menu?.apply{
            removeListener(listener)
            stop()
        }
        menu = null
    }
    override fun onReconfig(config: JSONObject) {
        // Stopping first removes the listener from the old helper, so an empty entityid in the new
        // config leaves no helper running.
        stopMenu()
        startMenu(config)
    }
    override fun onStartup(config: JSONObject) {
        startMenu(config)
    }
    override fun onTeardown() {
        stopMenu()
    }
    private val listener = object : CallNumPresenter.ViewListener {
        override fun showCallData(callArray: JSONArray) {
            notifyNewCall(callArray)
        }
        override fun showMenuData(menuOrderArray: JSONArray) {
            notifyNewCall(menuOrderArray)
        }
        override fun onStatistics(type: Int, value: Int) {}
        override fun onOnlineChanged(online: Boolean) {}
        override fun onStatusMessage(code: Int, statusMsg: String) {
            notifyStateChange(Status.info(statusMsg))
        }
    }
}
