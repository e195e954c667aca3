/*
 * Connects a remote screen module, reached through a binder, to a local ScreenClient2.ImplCallback
 * listener. setCallback stores the listener and registers this module with the server client, and
 * release clears it and unregisters. When a remote is present, onRemoteChanged registers the
 * binder callback and pushes the proxy's current state. The callback object then forwards later
 * changes. Every delivery is posted to App.mainTask rather than invoked directly.
 */
package app.screen

import android.os.IBinder
import ashy.earl.common.app.App
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.Func2Task
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import app.dorsazo.api.ServerApi
import screen.ipc.ScreenCallback
import screen.ipc.ScreenModule

class ScreenClient: ServiceModule<ScreenModule>("screen"), ScreenClient2.ScreenImpl {
    private val taskRunner = App.mainTask
    private var listener: ScreenClient2.ImplCallback? = null

    /**
     * Calls that arrive on the callback after this find no listener and are dropped. Tasks already
     * posted keep their captured listener and still run.
     */
    override fun release() {
        listener = null
        DorsazoServerClient.instance.unregisterModule(this)
    }

    /**
     * Calling this again replaces the listener, so later posts go only to the new one.
     */
    override fun setCallback(listener: ScreenClient2.ImplCallback) {
        this.listener = listener
        DorsazoServerClient.instance.registerModule(this)
    }

    override fun onRemoteChanged(remoteInfo: ServerApi?) {
        // A null remote leaves the current listener and registration untouched.
        remoteInfo ?: return
        proxy?.let { proxy ->
            proxy.registerCallback(callback, 3)
            listener?.let { listener ->
                proxy.screenFetchState?.let {
                    // Current values are pushed on each remote change, so the listener starts in
                    // sync without waiting for a change event.
                    taskRunner.post(Func1Task(listener::onFetchState as (Any?) -> Any?, it))
                }
                val screenInfo = proxy.screenInfo
                val screenName = proxy.screenName
                // Both parts are required, matching the null check in onScreenChanged.
                if (screenInfo != null && screenName != null) {
                    taskRunner.post(Func2Task(listener::onScreenInfo as (Any?, Any?) -> Any?, screenInfo, screenName))
                }
                // Config and on/off info are only queried from servers at or above these versions
                if (DorsazoServerClient.instance.getVersion() >= 20007700) {
                    proxy.configInfo?.let {
                        taskRunner.post(Func1Task(listener::onConfigChanged as (Any?) -> Any?, it))
                    }
                }
                // For example, a server reporting 20007700 gets config pushed but not the on/off
                // list.
                if (DorsazoServerClient.instance.getVersion() >= 20022400) {
                    proxy.onOffList?.let {
                        taskRunner.post(Func1Task(listener::onOnOffChanged as (Any?) -> Any?, it))
                    }
                }
            }
        };
    }

    /**
     * Turns the raw binder into the typed proxy used by onRemoteChanged.
     */
    override fun asInterface(binder: IBinder): ScreenModule {
        return ScreenModule.ScreenModuleStub.asInterface(binder)
    }

    /**
     * Most handlers drop null payloads. The on/off handler instead sends an empty list.
     */
    private val callback = object : ScreenCallback.ScreenCallbackStub() {
        override fun onScreenChanged(screenName: String?, info: ScreenInfo?) {
            if (screenName == null || info == null) {
                return
            }
            listener?.let {
                taskRunner.post(Func2Task(it::onScreenInfo as (Any?, Any?) -> Any?, info, screenName))
            }
        }

        override fun onScreenFetchStateChanged(info: ScreenFetchState?) {
            info ?: return
            listener?.let {
                taskRunner.post(Func1Task(it::onFetchState as (Any?) -> Any?, info))
            }
        }

        override fun onOnOffChanged(list: MutableList<Any?>?) {
            listener?.let {
                taskRunner.post(Func1Task(it::onOnOffChanged as (Any?) -> Any?, list ?: emptyList<OnOffs>()))
            }
        }

        override fun onConfigChanged(info2: ConfigInfo?) {
            info2 ?: return
            listener?.let {
                taskRunner.post(Func1Task(it::onConfigChanged as (Any?) -> Any?, info2))
            }
        }

        override fun onConfigExtraInfo(k: String?, v: String?) {
            if (k == null || v == null) {
                return
            }
            listener?.let {
                taskRunner.post(Func2Task(it::onConfigExtraInfo as (Any?, Any?) -> Any?, k, v))
            }
        }

    }
}
