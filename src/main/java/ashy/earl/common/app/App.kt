/*
 * Holds the process-wide application context and values derived from it, such as the package name,
 * the debuggable flag and the version name. It also holds named MessageLoop threads and a list of
 * listeners that is fanned out on each log broadcast. setContext must run before any accessor or
 * lazy property that reads appCxt, because reading the lateinit field earlier throws
 * UninitializedPropertyAccessException. Each lazy value is computed on first access and then
 * cached, so a later setContext call does not refresh packageName, isDebuggable or version.
 */
package ashy.earl.common.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import ashy.earl.common.task.MessageLoop
import app.util.CommonUtils
import app.util.UniqueList

object App {
    /**
     * Stays unset until setContext runs, and every getter below returns this same reference.
     */
    private lateinit var appCxt: Context

    /**
     * 获取 applicationContext，若未初始化将抛出异常
     */
    @JvmStatic
    fun getAppContext(): Context {
        return appCxt
    }

    @JvmStatic
    fun requireContext(): Context = appCxt

    @JvmStatic
    fun getContext(): Context = appCxt

    /**
     * 初始化 applicationContext
     */
    @JvmStatic
    fun setContext(ctx: Context) {
        appCxt = ctx
    }

    /**
     * 获取主线程的 MessageLoop
     */
    @JvmStatic
    val mainTask: MessageLoop by lazy {
        // forLooper returns a nullable loop, and the !! turns a null result into a
        // NullPointerException on first access.
        MessageLoop.forLooper(Looper.getMainLooper())!!
    }

    /**
     * 获取文件 MessageLoop
     */
    @JvmStatic
    val fileTask: MessageLoop by lazy {
        // Because of the lazy delegate, prepare("file") runs only once per process, on the first
        // read of fileTask, and every later read shares that loop.
        MessageLoop.prepare("file")
    }

    /**
     * 获取 api MessageLoop
     */
    @JvmStatic
    val apiTask: MessageLoop by lazy {
        MessageLoop.prepare("api")
    }

    /**
     * 获取数据库 MessageLoop
     */
    @JvmStatic
    val dbTask: MessageLoop by lazy {
        MessageLoop.prepare("db")
    }

    /**
     * 获取其他 Task 的 MessageLoop，一个通用的线程
     */
    @JvmStatic
    val bgTask: MessageLoop by lazy {
        MessageLoop.prepare("bg")
    }

    /**
     * 获取包名
     */
    @JvmStatic
    val packageName: String by lazy {
        appCxt.packageName
    }

    /**
     * 获取应用是否可调试
     */
    @JvmStatic
    val isDebuggable: Boolean by lazy {
        // Bitmask test: the property is true only when the FLAG_DEBUGGABLE bit is set in
        // applicationInfo.flags.
        val info = appCxt.applicationInfo
        (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * 获取应用版本名（上报事件时带上）
     */
    @JvmStatic
    val version: String? by lazy {
        // getPackageInfo throws NameNotFoundException if the package cannot be found, and
        // versionName itself may be null, so callers must handle a null version.
        appCxt.packageManager.getPackageInfo(appCxt.packageName, 0).versionName
    }

    /**
     * 硬件服务的登录 token；为 null 时串口数据不处理
     */
    @JvmStatic
    var authToken: String? = null

    private val listeners = UniqueList<LogListener>()

    /**
     * 添加一个日志接收监听器，若这是第一个监听器将注册广播接收器
     */
    fun addListener(l: LogListener) {
        // Keeps listener changes on the main thread, where a receiver registered without a Handler
        // also gets its onReceive calls.
        CommonUtils.assertMainThread()

        listeners.add(l)
        // The receiver is registered once, when the list first reaches one entry. For example, the
        // first add makes the size 1 and registers the receiver, while a second add makes it 2 and
        // skips registration.
        if (listeners.size() == 1) {
            appCxt.registerReceiver(logReceiver, IntentFilter("ashy.earl.log"))
        }
    }

    /**
     * 收到日志广播后回调此接口
     */
    interface LogListener {
        fun onLog()
    }

    /**
     * Ignores the intent's contents and calls onLog on every listener in list order.
     */
    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            for (listener in listeners) {
                listener.onLog()
            }
        }
    }
}
