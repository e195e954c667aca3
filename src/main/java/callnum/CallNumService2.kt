/*
 * Connects a local channel server to the call-number module and keeps it on or off depending on
 * the installed player package. When a client sends a message of type 1001, its payload is cast to
 * TableConfig and turned into a JSON array of table/state entries, which is passed to
 * notifyNewCall. Startup adds a package listener and runs a version check. Each later event for
 * the player package runs the same check again. The check reports a status and then either tears
 * the server down or sets its port. Teardown removes that same listener and tears the server down.
 */
package callnum

import android.content.pm.PackageManager
import android.util.Log
import app.channel.ChannelServer
import app.config.TableConfig
import app.config.TableJson
import app.util.Logger
import app.util.PackageMonitor
import ashy.earl.common.app.App
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.data.Status
import org.json.JSONArray
import org.json.JSONObject

class CallNumService2 : CallnumModule("dorsazo", "bigsmall", 1, null) {

    private val server : ChannelServer = ChannelServer(5)
    /**
     * A single instance is kept in a field, so onTeardown removes exactly the listener that
     * onStartup added.
     */
    private val playerWatcher = object : PackageMonitor.PackageListener(125) {
        override fun onPackageEvent(extraInfo: PackageMonitor.PackageEvent) {
            if (extraInfo.packageName == "com.dorsazo.player") {
                checkPlayerVersion()
            }
        }
    }

    private val serverListener = object : ChannelServer.ClientListener {

        // Only type 1001 is handled, and the cast relies on the TableConfig codec registered for
        // 1001 in init. Type 1002 messages are only logged. The method always returns false.
        override fun handleMessage(clientInfo: ChannelServer.ClientInfo2, type: Int, msg: Any): Boolean {
            Log.d("lk", "[ServerListenerImpl] [onNewClientMsg] " + msg + "    type:" + type)
            if (type == 1001) {
                sendCallState(msg as TableConfig)
            }
            return false
        }

        override fun onClientStateChanged(clientInfo: ChannelServer.ClientInfo2) {
            val s = "client[${clientInfo.id}/${clientInfo.pkg}] state change: ${ChannelServer.ClientInfo2.stateName(clientInfo.state)}"
            if (Logger.isLoggable("callnum", 3)) {
                Logger.d("callnum", null, s)
            }
        }

        override fun onServerStateChanged(ready: Boolean) {
            val s = "server state change, ready: ${ready}"
            if (Logger.isLoggable("callnum", 3)) {
                Logger.d("callnum", null, s)
            }
        }

    }

    init {
        server.registerMessage(1001, TableJson.tableConfigCodec)
        server.registerMessage(1002, TableJson.waitCallCodec)
        server.addListener(serverListener)
    }

    /**
     * The number is wrapped in a one-element "values" array. For example, ("big", "ready", "12")
     * gives {"values":["12"],"table":"big","state":"ready"}.
     */
    private fun buildStateJson(table: String, state: String, n: String): JSONObject {
        return JSONObject().put("values", JSONArray().put(n))
            .put("table", table)
            .put("state", state)
    }

    /**
     * Entries are added in order: ready, then current, then wait, each for big, middle and small.
     * Zero fields are skipped, so bigReady=5 and smallWait=3 give exactly two entries, and an
     * all-zero config sends an empty array.
     */
    private fun sendCallState(cfg: TableConfig) {
        val ret = JSONArray()
        if (cfg.bigReady != 0) {
            ret.put(buildStateJson("big", "ready", ""+cfg.bigReady))
        }
        if (cfg.middleReady != 0) {
            ret.put(buildStateJson("middle", "ready", ""+cfg.middleReady))
        }
        if (cfg.smallReady != 0) {
            ret.put(buildStateJson("small", "ready", ""+cfg.smallReady))
        }
        if (cfg.bigCurrent != 0) {
            ret.put(buildStateJson("big", "current", ""+cfg.bigCurrent))
        }
        if (cfg.middleCurrent != 0) {
            ret.put(buildStateJson("middle", "current", ""+cfg.middleCurrent))
        }
        if (cfg.smallCurrent != 0) {
            ret.put(buildStateJson("small", "current", ""+cfg.smallCurrent))
        }
        if (cfg.bigWait != 0) {
            ret.put(buildStateJson("big", "wait", ""+cfg.bigWait))
        }
        if (cfg.middleWait != 0) {
            ret.put(buildStateJson("middle", "wait", ""+cfg.middleWait))
        }
        if (cfg.smallWait != 0) {
            ret.put(buildStateJson("small", "wait", ""+cfg.smallWait))
        }


        this.notifyNewCall(ret)
    }

    override fun onReconfig(config: JSONObject) {

    }

    override fun onStartup(config: JSONObject) {
        PackageMonitor.getInstance(App.requireContext()).addListener(playerWatcher)
        // The check runs right away, so a status is reported without waiting for a package event.
        checkPlayerVersion()
    }

    private fun checkPlayerVersion() {
        // 0 means the player is not installed
        var version = 0
        try {
            val up = App.requireContext()
            val pm = up.packageManager
            // If the package is missing, NameNotFoundException is caught and version stays 0.
            version = pm.getPackageInfo("com.dorsazo.player", 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // A missing player (0) counts as ok, so only an installed version below 30062800 disables
        // the server. For example, 30062799 gives an error and teardown, while 0 or 30062800 gives
        // ok and sets the port.
        if (version != 0 && version < 30062800) {
            notifyStateChange(Status.error("disable by lower version player[${version}]"))
            server.teardown()
        } else {
            notifyStateChange(Status.ok())
            server.setPort(3526)
        }
    }

    override fun onTeardown() {
        PackageMonitor.getInstance(App.requireContext()).removeListener(playerWatcher)
        server.teardown()
    }

    companion object
}
