/*
 * Keeps one client-side connection to the server process's remote service, shared as a lazily
 * built singleton. Construction refuses to run inside the server process and then starts binding
 * on the main task. When a binder arrives, toInterface wraps it as ServerApi, records the server's
 * version and hands that same ServerApi to every registered ServiceModule. onServiceBound resets
 * the version and detaches every module. Modules register under unique names, and a module added
 * while the client is in state 3 receives the current service at once.
 */
package app.dorsazo.client

import android.content.pm.Signature
import android.os.IBinder
import android.os.Looper
import app.dorsazo.api.ServerApi
import app.util.CommonUtils
import app.util.RemoteServiceClient
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.MessageLoop

class DorsazoServerClient private constructor() : RemoteServiceClient(
    getServerPackage(),
    "com.dorsazo.server.app.DorsazoServer",
    "server",
    "ServerClient",
    signature2
) {
    /**
     * Stays -1 until toInterface reads the server's version, and goes back to -1 in
     * onServiceBound.
     */
    private var version = -1
    /**
     * Keyed by module name, so at most one module per name; changed only inside the synchronized
     * register and unregister methods.
     */
    private val modules = HashMap<String, ServiceModule<*>>()

    init {
        // Checked before any bind, so the server process can never bind to itself.
        if (serverProcessFlag) {
            throw RuntimeException("Must not use in DorsazoServer process!")
        }
        // If MessageLoop.current() returns null, the !! throws NullPointerException before any
        // binding starts.
        val curTask = MessageLoop.current()!!
        // Either branch ends with bind running on App.mainTask: directly when already there,
        // otherwise posted to run later.
        if (curTask === App.mainTask) {
            bind(App.getContext())
        } else {
            App.mainTask.postTask(Func0Task { bind(App.getContext()) })
        }
    }

    protected override fun onServiceBound() {
        version = -1
        // Each module gets null, which clears its proxy and closes its condition, so waiters block
        // until the next toInterface.
        for (m in modules)
            m.value.setRemoteService(null)
    }

    protected override fun onStateChanged(state: Int) {
    }

    fun getVersion(): Int = synchronized(this) { version }

    /**
     * Because version is -1 before any binder is read, state 6 with no version read also counts as
     * legacy.
     */
    fun isLegacyVersion() = getState() == 6 && version < 20001200

    override fun toInterface(binder: IBinder): ServerApi {
        val serverApi = ServerApi.Stub.asInterface(binder)
        // The version is recorded before modules are notified, so modules see it when their
        // setRemoteService runs.
        version = serverApi.version

        for (m in modules)
            m.value.setRemoteService(serverApi)

        return serverApi
    }

    @Synchronized
    fun registerModule(module: ServiceModule<*>) {
        // Registering the same instance twice also throws, because any existing entry under that
        // name is rejected.
        val mod = modules[module.getModuleName()]
        if (mod != null) {
            throw IllegalAccessError("Module ${module.getModuleName()} already register with $mod, can't register $module")
        }
        modules[module.getModuleName()] = module

        // In any other state the module waits for toInterface to deliver the service.
        if (state == 3) {
            module.setRemoteService(service as ServerApi?)
        }
    }

    @Synchronized
    fun unregisterModule(module: ServiceModule<*>) {
        // An unknown name returns silently, while a different instance under a registered name
        // throws.
        val mod = modules[module.getModuleName()] ?: return
        if (mod != module) {
            throw IllegalAccessError("unregistModule ${module.getModuleName()} mismatch: $module vs $mod")
        }
        modules.remove(module.getModuleName())
        // Detaching after removal clears the module's proxy and wakes no one, so later
        // waitForProxy calls block or fail.
        mod.setRemoteService(null)
    }

    companion object {

        /**
         * The first read of instance constructs the client and so triggers binding.
         */
        private val lazyInstance by lazy { DorsazoServerClient() }
        /**
         * Evaluated once. True only when both the package name and the process name are exactly
         * "com.dorsazo.server", so a suffixed sub-process gives false.
         */
        private val serverProcessFlag by lazy {
            App.packageName == "com.dorsazo.server" && CommonUtils.getProcessName() == "com.dorsazo.server"
        }

        val instance: DorsazoServerClient
            get() {
                return lazyInstance
            }

        fun checkServerProcess(): Boolean {
            return serverProcessFlag
        }

        /**
         * Returns this app's own package when the server class can be loaded here, otherwise the
         * fixed server package; any Throwable from the lookup leaves the fixed name.
         */
        fun getServerPackage(): String {
            var pkg = "com.dorsazo.server"
            try {
                Class.forName("com.dorsazo.server.app.DorsazoServer")
                pkg = App.packageName
            } catch (e: Throwable) {
                // ignore
            }

            return pkg
        }

        /**
         * Off the main thread the action is only posted, so it runs later and the caller does not
         * wait for it.
         */
        fun runOnMainThread(action: () -> Unit) {
            if (Thread.currentThread() === Looper.getMainLooper().thread) {
                action()
            } else {
                App.mainTask.postTask(Func0Task(action))
            }
        }

        @JvmField
        val signature2 = Signature("308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0")

    }
}
