/*
 * Reads screen state from a remote screen service in another package and hands it on as a
 * ScreenInfo. setCallback stores the listener and binds; toInterface then registers a binder
 * callback whose onUrl, like onStateChanged with type 3, posts fetchScreenInfo to the background
 * task runner. fetchScreenInfo reads the state JSON, parses it and posts the result to taskRunner
 * for the listener. The env token inside each ScreenInfo comes from a second, short-lived binding
 * to the server plus an "environment" asset read from the server package. release clears the
 * listener and unbinds.
 */
package app.screen

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.dorsazo.client.DorsazoServerClient
import app.util.IoUtils
import app.util.RemoteServiceClient
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.Func2Task
import com.dorsazo.data.ScreenInfo
import dorsazo.aidl.ScreenClient
import dorsazo.aidl.ScreenService
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class OldScreenService: RemoteServiceClient(
        "com.dorsazo.server",
        "com.dorsazo.screen.ScreenService",
        "screen",
        "OldScreenImpl",
        DorsazoServerClient.signature2),
        ScreenClient2.ScreenImpl {
    /**
     * One-shot connection that fetches a single string over a raw binder call and wakes the thread
     * waiting on cv.
     */
    private class ServerTokenConnection(
            private val ref: Ref.ObjectRef<String?>,
            private val cv: ConditionVariable
    ) :
            ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService")
                // The reply string is stored before cv opens, so the waiter always sees it once
                // woken. If the call throws, cv stays closed and the waiter gives up at its
                // timeout with a null result.
                service.transact(4, data, reply, 0)
                reply.readException()
                ref.element = reply.readString()
                cv.open()
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // Both parcels come from the shared pool and go back to it whether or not the call
                // succeeds.
                reply.recycle()
                data.recycle()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {}
    }

    /*
    read environment "nodes" array: [{"name_en": "env name", "base_url": []}]
    find the node whose name_en is the current server name
    if none matches, throw IllegalArgumentException
    return "node-name-" + base_url.hashCode()
     */

    @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
    private fun buildEnvironmentId(): String {
        val ctx = App.requireContext()
        // The asset is read from the server package's own resources, so that package must be
        // installed or NameNotFoundException is thrown.
        val serverPkgContext = ctx.createPackageContext("com.dorsazo.server", 0)
        val assets = serverPkgContext.assets ?: throw IllegalStateException("Can't get server asset")
        val fileList = assets.list("") ?: throw IllegalStateException("Can't list server asset")
        if (!fileList.contains("environment")) {
            throw IllegalStateException("old netcore impl - environment not found!")
        }
        val environmentContent = readAsset(assets, "environment")
        val environmentJson = JSONObject(environmentContent)

        val nodesArray = environmentJson.optJSONArray("nodes")
        val tokenQuery = queryServerName()
        // The first node whose name_en equals the server name wins, and later duplicates are
        // ignored.
        for (i in 0 until nodesArray.length()) {
            val node = nodesArray.optJSONObject(i) ?: continue
            val name = node.optString("name_en")
            if (name != tokenQuery) {
                continue
            }
            // For a node named "x", the result is "x-" followed by the hash of the base_url
            // array's JSON text, so a change to any URL changes the token.
            val baseUrl = node.optJSONArray("base_url").toString()
            return "$tokenQuery-${baseUrl.hashCode()}"
        }

        // Reached when no node matches, which includes the case where the server name query
        // returned null.
        throw java.lang.IllegalArgumentException("Can't fetch env info!")
    }

    /**
     * Set by setCallback and cleared by release. Fetches finishing after release find it null and
     * drop their result.
     */
    private var listener: ScreenClient2.ImplCallback? = null
    /**
     * Of all the binder callbacks, only onUrl does anything. It refetches the whole state on the
     * background runner instead of using the URL.
     */
    private val callback = object : ScreenClient.ScreenClientStub() {
        override fun onUrl(url: String?) {
            App.bgTask.post(Func0Task(FetchScreenInfoRef(this@OldScreenService)))
        }

        // no use
        override fun onShow(bundle: Bundle?) {
        }

        override fun onHide(bundle: Bundle?) {
        }
        override fun onUpdate(bundle: Bundle?) {
        }
        override fun onConfig(bundle: Bundle?) {
        }
        override fun onLayout(bundle: Bundle?) {
        }
        override fun onPageChange(layoutId: String?) {
        }
        override fun onRefresh(bundle: Bundle?) {
        }
        override fun onScreenEvent(data: String?, what: String?) {
        }
    }

    @Throws(RemoteException::class)
    override fun toInterface(service: IBinder): ScreenService {
        val screenService = ScreenService.ScreenServiceStub.asInterface(service)
        // The callback is registered on every new binding, so events resume after a rebind.
        screenService.registerListener(callback)
        return screenService
    }

    override fun onServiceBound() {
    }

    /**
     * This is the entry point: nothing is bound, and no updates arrive, until it runs.
     */
    override fun setCallback(l: ScreenClient2.ImplCallback) {
        listener = l
        bind(App.requireContext())
    }

    /**
     * Runs on the background runner because parsing blocks on a binder round trip. Every failure,
     * including a missing data array or an unknown environment, is printed and dropped, so the
     * listener hears nothing.
     */
    private fun fetchScreenInfo() {
        try {
            val iscreen = service as ScreenService? ?: return
            val stateString = iscreen.state
            if (stateString == null) {
                return
            }
            val screenInfo = parseScreenInfo(stateString)
            val l = listener ?: return
            // The listener is called on taskRunner, not on this background thread.
            taskRunner.post(Func2Task(ChangedCallback(l) as (Any?, Any?) -> Any?, screenInfo, stateString))
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
    private fun parseScreenInfo(state: String): ScreenInfo {
        val stateObj = JSONObject(state)
        val dataArray = stateObj.optJSONArray("data") ?: throw IllegalArgumentException("No 'data' key!")
        if (dataArray.length() == 0) {
            // no screen
            throw IllegalArgumentException("'data' array empty!")
        }
        val data0 = dataArray.optJSONObject(0) ?: throw IllegalArgumentException("'data[0]' not a json object!")
        val displayObj = data0.optJSONObject("display")
        // Defaults used when there is no display object: orientation 1, no rotation support.
        var rotate = 1
        var reversed = false
        if (displayObj != null) {
            // Any value other than "vertical", including a missing key, counts as horizontal. So
            // horizontal gives 1 or 3, and vertical gives 2 or 4, with the higher value when
            // reverse_rotate is 1.
            val isHorizontal = "vertical" != displayObj.optString("v_or_h")
            reversed = displayObj.optInt("reverse_rotate") == 1
            rotate = when {
                isHorizontal -> when {
                    reversed -> 3
                    else -> 1
                }
                else -> when {
                    reversed -> 4
                    else -> 2
                }
            }

            // supportRotate ends up taken from physical_rotate. reverse_rotate only affects the
            // orientation number.
            reversed = displayObj.optInt("physical_rotate") == 1
        }

        // Without owner_shop the shop is 0 with an empty name.
        var shopId = 0L
        var shopName = ""
        val ownerShopObj = data0.optJSONObject("owner_shop")
        if (ownerShopObj != null) {
            shopId = ownerShopObj.optLong("shop_id")
            shopName = ownerShopObj.optString("shop_name")
        }

        return ScreenInfo(
                envToken = buildEnvironmentId(),
                version = data0.optString("last_version"),
                id = data0.optLong("screen_id"),
                key = data0.optString("screen_key"),
                name = data0.optString("screen_name"),
                label = data0.optString("screen_label"),
                did = data0.optString("device_did"),
                uid = data0.optLong("device_uid"),
                orientation = rotate,
                supportRotate = reversed,
                shopId = shopId,
                shopName = shopName,
                bind = data0.optString("status") == "bind",
                bindUid = data0.optLong("bind_user_id"),
                joinGroup = (data0.optString("sg_status") == "joined"),
                startPlay = (data0.optString("play_status") == "start")
        )
    }

    override fun onStateChanged(stateType: Int) {
        // Only state type 3 triggers a refetch, and all other values are ignored.
        if (stateType == 3) {
            App.bgTask.post(Func0Task(FetchScreenInfoTask(this)))
        }
    }

    override fun release() {
        // The listener is cleared before unbinding, so a fetch already posted cannot deliver
        // afterwards.
        listener = null
        unbind()
    }

    companion object {
        // Reads an asset as one string, skipping "//" lines and cutting off "#" comments
        @Throws(IOException::class)
        private fun readAsset(assetManager: AssetManager, name: String): String {
            // Kept lines are joined with no separator, so the JSON must not depend on line breaks.
            val output = StringBuilder()
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(InputStreamReader(assetManager.open(name)))
                while (true) {
                    var line = reader.readLine() ?: break
                    if (line.trim().startsWith("//")) continue
                    val commentIndex = line.indexOf('#')
                    if (commentIndex != -1) {
                        line = line.substring(0, commentIndex)
                    }
                    output.append(line)
                }
            } finally {
                IoUtils.close(reader)
            }
            return output.toString()
        }
    }

    /**
     * Blocks the calling thread for up to ten seconds. It returns null if the bind is refused or
     * no reply arrives in time.
     */
    private fun queryServerName(): String? {
        val intent = Intent()
        intent.setClassName("com.dorsazo.server", "com.dorsazo.server.MService")
        val ctx = App.requireContext()
        val name: Ref.ObjectRef<String?> = Ref.ObjectRef<String?>()
        val cv = ConditionVariable()
        // Closing first guarantees block waits for onServiceConnected instead of returning at
        // once.
        cv.close()
        val tc = ServerTokenConnection(name, cv)
        if (!ctx.bindService(intent, tc, 0)) {
            return null
        }
        cv.block(10_000)
        // Unbinds even after a timeout, so the connection does not outlive the query.
        ctx.unbindService(tc)
        return name.element
    }

    /**
     * Adapts fetchScreenInfo to Func0Task for the onUrl path, and FetchScreenInfoTask below does
     * the same for onStateChanged.
     */
    private class FetchScreenInfoRef(private val c: OldScreenService) : Function0<Unit> {
        override fun invoke() {
            c.fetchScreenInfo()
        }
    }

    private class FetchScreenInfoTask(private val c: OldScreenService) : Function0<Unit> {
        override fun invoke() {
            c.fetchScreenInfo()
        }
    }

    /**
     * Adapts the listener call to Func2Task so that it can run on taskRunner with the parsed info
     * and the raw state string.
     */
    private class ChangedCallback(private val c: ScreenClient2.ImplCallback)
        : Function2<ScreenInfo, String, Unit> {
        override fun invoke(screenInfo: ScreenInfo, stateString: String) {
            c.onScreenInfo(screenInfo, stateString)
        }
    }
}
