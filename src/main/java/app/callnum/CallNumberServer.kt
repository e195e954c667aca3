/*
 * Runs a TCP call-number server on port 5632 as a hub module and keeps the shared list of called
 * numbers. onStartup and onReconfig store the JSON config and call startGetMenu. That method
 * either shuts everything down (enable "0") or registers the screen and config listeners, starts
 * the cleanup timer and calls startServer. startServer runs runServerLoop on a cached pool, and
 * the loop hands each accepted socket to a ClientHandler on the same pool. Handlers parse framed
 * commands, change callNumbers under listLock, push a JSON snapshot through notifyNewCall and
 * write reply frames. serverLock guards the running state, the pool and the pending reconnect; a
 * loop that ends while still running is restarted after 5 s.
 */
package app.callnum

import android.os.Build
import app.screen.ConfigListener
import app.screen.ScreenClient2
import app.screen.ScreenListener
import app.util.Logger
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.Status
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.time.LocalDateTime
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The hub drives this class only through onStartup, onReconfig and onTeardown; everything else is
 * reached from those, from the two listeners or from the two schedulers.
 */
class CallNumberServer: CallnumModule("httpserverHengYu", "waitready", 1,"mx_call") {
    private val logTag = "hengyuPosCallnum"

    /**
     * The last config from onStartup or onReconfig; null until the first call, in which case
     * startGetMenu does nothing. restartServer reads its "enable" field.
     */
    private var lastConfig: JSONObject?=null
    private val screenManager = ScreenClient2.getInstance()
    /**
     * Only reported to listeners as "maxCount" in buildCallNumbersJson; the list length is set by
     * addCallNumber, removals and the 20-minute cleanup.
     */
    private val maxCount = 9
    /**
     * True from startServer until stopServer. The accept loop and the reconnect path read it to
     * tell a deliberate stop from an unexpected end of the loop.
     */
    private val running = AtomicBoolean(false)
    /**
     * A single thread that runs only the delayed reconnect tasks.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    /**
     * The pending reconnect, if any; read and replaced only while holding serverLock.
     */
    private var reconnectTask: ScheduledFuture<*>? = null

    // 同步机制
    private val serverLock = Object()

    // 呼叫号码存储
    private val listLock = Object()
    /**
     * Entries in arrival order, with duplicates allowed. Every access goes through listLock, and
     * readers copy it with toList so that sending and JSON building happen outside the lock.
     */
    private val callNumbers = mutableListOf<CallNumberEntry>()

    // 清理定时任务
    private var cleanupTask: ScheduledFuture<*>? = null
    /**
     * Runs only the periodic expiry check, independently of the reconnect scheduler.
     */
    private val cleanupScheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    // 线程池
    private var clientPool: ExecutorService? = null
    /**
     * Set by runServerLoop once the port is bound and cleared when the loop ends. stopServer
     * closes it so that a blocked accept() throws and the loop can exit.
     */
    private var serverSocket: ServerSocket? = null

    /**
     * Any change in screen info restarts the server. Fetch-state changes are only logged.
     */
    private val screenListener = object : ScreenListener{
        override fun onScreenInfoChanged(info: ScreenInfo, apiStr: String) {
            Logger.debug(logTag, "onScreenInfoChanged: 屏幕信息发生变化，重新启动服务器")
            // 当屏幕信息发生变化时，重新启动服务器
            restartServer()
        }

        override fun onScreenFetchStateChanged(state: ScreenFetchState) {
             Logger.debug(logTag, "onScreenFetchStateChanged: $state")
        }
    }

    /**
     * Any config change restarts the server, subject to the teardown and enable checks in
     * restartServer. Extra-info callbacks are only logged.
     */
    private val configListener = object : ConfigListener {
        override fun onConfigChanged(config: ConfigInfo) {
            Logger.debug(logTag, "onConfigChanged: 配置发生变化，重新启动服务器")
            // 当配置发生变化时，重新启动服务器
            restartServer()
        }

        override fun onConfigExtraInfo(key: String, info: String) {
            Logger.debug(logTag, "onConfigExtraInfo: key=$key, info=$info")
        }
    }




    /**
     * 重新启动服务器
     */
    private fun restartServer() {
        // The hub may tear the module down, or disable it, in the same config change that reaches
        // this listener.
        if (state.isTeardown || lastConfig?.optString("enable") == "0") return
        // Runs on the calling listener's thread or on the reconnect scheduler thread, and blocks
        // it for the one-second pause below.
        Logger.debug(logTag, "restartServer: 正在重启服务器...")
        // The stop must come first because startServer returns at once while running is still
        // true. Without it, the restart would do nothing.
        stopServer()
        // If binding 5632 still fails after the pause, runServerLoop's finally sees running true
        // and schedules another attempt 5 s later.
        Thread.sleep(1000) // 等待资源释放
        startServer()
    }

    /**
     * On API 26 and above it uses LogTimeFormat.timestampFormatter; below that it builds a new
     * SimpleDateFormat on every call. Only logRawFrame uses it.
     */
    private fun timestamp(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(LogTimeFormat.timestampFormatter)
        } else {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            dateFormat.format(Date())
        }
    }


    /**
     * The shared entry point for startup and reconfig. It returns quietly when no config has been
     * stored yet.
     */
    private fun startGetMenu() {
        val configInfo = lastConfig ?: run {
            Logger.debug(logTag, "startGetMenu: 配置为空，无法启动")
            return
        }
        val config = configInfo
        // optString returns "" for a missing key, so only an explicit "0" disables the module; a
        // config without "enable" starts the server.
        val enableValue = config.optString("enable")

        // The disable path stops the cleanup, detaches both listeners and stops the server.
        // callNumbers is kept, although onReconfig has already cleared it before reaching here.
        if (enableValue == "0") {
            Logger.debug(logTag, "startGetMenu: 功能被禁用 (enable=0)")
            cancelCleanupTask() // 如果功能被禁用，则停止清理任务
            screenManager.removeScreenListener(screenListener)
            screenManager.removeConfigListener(configListener)
            stopServer()
            return
        }

        // 检查屏幕名称兼容性
        notifyStateChange(Status.info("配置成功并下发，正在检查屏幕名称是否包含[call]..."))
        // The screen name is read and logged; nothing below depends on it.
        val screenInfo = screenManager.getScreenInfo()
        val screenName = screenInfo?.name
        Logger.debug(logTag, "startGetMenu: screenName:$screenName")

        // From here on, screen or config changes restart the server through restartServer.
        screenManager.addScreenListener(screenListener)
        screenManager.addConfigListener(configListener)

        // 启动清理任务
        startCleanupTask()
        // 启动服务器
        startServer()
    }

    /**
     * 启动服务器
     */
    private fun startServer() {
        // A repeated call while the server runs does nothing. running is set inside the lock
        // before the pool exists, so a concurrent start returns early instead of creating a second
        // pool.
        synchronized(serverLock) {
            if (running.get()) {
                Logger.debug(logTag, "startServer: 服务器已经在运行中")
                return
            }

            running.set(true)
            Logger.debug(logTag, "startServer: 正在启动服务器...")

            // 创建客户端线程池
            clientPool = Executors.newCachedThreadPool()

            // 启动服务器线程
            clientPool!!.submit {
                // The accept loop occupies one thread of the same cached pool that client handlers
                // use, so a single shutdownNow in stopServer interrupts both.
                runServerLoop()
            }
        }
    }

    /**
     * 重连服务器（检查running状态）
     */
    private fun reconnectIfRunning() {
        // The task is detached first because restartServer calls stopServer, which calls
        // cancelReconnectTask. That would otherwise cancel(true) this running task and interrupt
        // its own one-second sleep.
        synchronized(serverLock) { reconnectTask = null }
        // If stopServer ran while the task waited, running is false and no restart happens.
        if (running.get()) {
            Logger.debug(logTag, "执行重连操作...")
            restartServer()
        }
    }

    /**
     * 服务器主循环
     */
    private fun runServerLoop() {
        try {
            // use closes the socket however the loop ends. A bind failure throws IOException
            // straight to the outer catch, and then the finally below decides whether to retry.
            ServerSocket(5632).use { ss ->
                serverSocket = ss
                Logger.debug(logTag, "=============================================")
                Logger.debug(logTag, "呼叫系统服务器已启动，正在监听端口: 5632")
                Logger.debug(logTag, "=============================================")

                // 连接成功，取消重连任务
                cancelReconnectTask()

                // Ends on a pool interrupt or once running is false. A close made by stopServer is
                // normally seen first as an exception from accept().
                while (!Thread.currentThread().isInterrupted && running.get()) {
                    try {
                        // Blocks until a client connects, or throws once stopServer closes the
                        // socket.
                        val socket = ss.accept()
                        Logger.debug(logTag, "检测到新的S20A连接: ${socket.remoteSocketAddress}")

                        val handler = ClientHandler(socket)
                        // Each connection gets its own ClientHandler thread from the cached pool,
                        // so clients are served concurrently.
                        clientPool?.submit(handler)
                    } catch (e: SocketException) {
                        // When running is false (a deliberate stop), the exception is ignored and
                        // the while condition ends the loop. While running, only the two listed
                        // messages end the loop; other socket errors go back to accept().
                        if (running.get()) {
                            Logger.debug(logTag, "accept连接时发生Socket异常: ${e.message}")
                            if (e.message?.contains("Socket closed") == true ||
                                e.message?.contains("Interrupted function call") == true) {
                                break
                            }
                        }
                    } catch (e: IOException) {
                        // Other accept errors are retried while running and end the loop
                        // otherwise.
                        if (running.get()) {
                            Logger.debug(logTag, "accept连接时发生IO异常: ${e.message}")
                            continue
                        }
                        break
                    }
                }
            }
        } catch (e: IOException) {
            // Bind failures, such as port 5632 already in use, end up here as well as fatal
            // listening errors.
            Logger.debug(logTag, "服务器启动失败或在监听时发生严重错误: ${e.message}")
            e.printStackTrace()
        } finally {
            Logger.debug(logTag, "服务器监听循环结束")
            serverSocket = null

            // 如果不是手动停止，尝试重连
            if (running.get()) {
                // running is still true only when the loop ended without stopServer, because
                // stopServer clears the flag before closing anything.
                Logger.debug(logTag, "服务器连接中断，将在5秒后尝试重连...")
                scheduleReconnect(5000L)
            }
        }
    }

    /**
     * 停止服务器
     */
    private fun stopServer() {
        // Acts only when running. The flag is cleared first so the loop and its finally see a
        // deliberate stop. Closing the socket then unblocks accept(), shutdownNow interrupts the
        // pool threads, and any pending reconnect is cancelled.
        synchronized(serverLock) {
            if (running.get()) {
                Logger.debug(logTag, "stopServer: 正在停止服务器...")
                running.set(false)

                // 关闭服务器socket
                try {
                    serverSocket?.close()
                    Logger.debug(logTag, "stopServer: 服务器Socket已关闭")
                } catch (e: IOException) {
                    Logger.debug(logTag, "stopServer: 关闭服务器Socket时出错: ${e.message}")
                }
                serverSocket = null

                // 关闭线程池
                try {
                    clientPool?.shutdownNow()
                    Logger.debug(logTag, "stopServer: 服务器线程池已关闭")
                } catch (e: Exception) {
                    Logger.debug(logTag, "stopServer: 关闭线程池时出错: ${e.message}")
                }
                clientPool = null

                // 取消重连任务
                cancelReconnectTask()

                Logger.debug(logTag, "stopServer: 服务器已完全停止")
            }
        }
    }

    /**
     * 安排重连任务
     */
    private fun scheduleReconnect(delayMs: Long) {
        // Replaces any pending task, so repeated failures never leave more than one reconnect
        // queued. The nested cancelReconnectTask takes serverLock again, which works because Java
        // monitors are reentrant.
        synchronized(serverLock) {
            cancelReconnectTask()

            // The reconnect runs on the scheduler thread, not on the dying loop thread.
            reconnectTask = scheduler.schedule({
                reconnectIfRunning()
            }, delayMs, TimeUnit.MILLISECONDS)

            Logger.debug(logTag, "重连任务已调度，将在${delayMs}ms后执行")
        }
    }

    /**
     * 取消重连任务
     */
    private fun cancelReconnectTask() {
        // cancel(true) interrupts a reconnect that is already executing. The field is cleared in
        // every case.
        synchronized(serverLock) {
            reconnectTask?.let {
                if (!it.isDone && !it.isCancelled) {
                    it.cancel(true)
                    Logger.debug(logTag, "已取消重连任务")
                }
            }
            reconnectTask = null
        }
    }



    /**
     * 添加呼叫号码
     */
    private fun addCallNumber(number: String) {
        // Each entry is stamped with the current time for the 20-minute expiry. A number called
        // twice is stored twice.
        synchronized(listLock) {
            callNumbers.add(CallNumberEntry(number = number, time = System.currentTimeMillis()))
        }
        Logger.debug(logTag, "addCallNumber: 添加呼叫号码: $number, 当前数量: ${callNumbers.size}")
    }

    /**
     * 清理过期呼叫号码
     */
    private fun cleanExpiredNumbers() {
        Logger.debug(logTag, "开始执行过期号码清理检查")

        // An entry is removed by the first check where its age exceeds 20 minutes. With checks
        // every 5 minutes, an entry added at minute 0 lives until the check between minute 20 and
        // about minute 25.
        val now = System.currentTimeMillis()
        // 过期阈值：20分钟
        val expireThreshold = now - 1200000L
        var removed = 0
        // Used only for the log message below.
        val beforeSize = synchronized(listLock) { callNumbers.size }

        synchronized(listLock) {
            // removeIf needs API 24. The iterator branch gives the same result on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val initialSize = callNumbers.size
                callNumbers.removeIf { entry ->
                    val shouldRemove = entry.time < expireThreshold
                    if (shouldRemove) removed++
                    shouldRemove
                }
            } else {
                // 旧版本兼容
                val iterator = callNumbers.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.time < expireThreshold) {
                        iterator.remove()
                        removed++
                    }
                }
            }
        }

        if (removed > 0) {
            val afterSize = synchronized(listLock) { callNumbers.size }
            Logger.debug(logTag, "清理了 $removed 个过期的呼叫号码（清理前：$beforeSize，清理后：$afterSize）")
        } else {
            Logger.debug(logTag, "没有过期号码需要清理")
        }
    }

    /**
     * 启动定时清理任务
     */
    private fun startCleanupTask() {
        // Any pending schedule is dropped, so each enable or reconfig restarts the 5-minute wait
        // before the first check.
        cancelCleanupTask() // 先停止现有任务

        val checkInterval = 5L // 每5分钟检查一次
        val delay = 5L // 5分钟后开始第一次检查

        // Fixed delay means that each check starts 5 minutes after the previous one finished.
        cleanupTask = cleanupScheduler.scheduleWithFixedDelay({
            cleanExpiredNumbers()
        }, delay, checkInterval, TimeUnit.MINUTES)

        Logger.debug(logTag, "定时清理任务已启动，每${checkInterval}分钟检查一次过期号码（过期阈值20分钟）")
    }

    /**
     * 停止定时清理任务
     */
    private fun cancelCleanupTask() {
        // cancel(false) lets a check that is already running finish.
        cleanupTask?.let {
            it.cancel(false)
            cleanupTask = null
            Logger.debug(logTag, "定时清理任务已停止")
        }
    }

    /**
     * 清空所有呼叫号码
     */
   fun clearCallNumbers() {
        // Called on reconfig, on teardown and for the 0x62 command.
        synchronized(listLock) { callNumbers.clear() }
        Logger.debug(logTag,"clearCallNumbers: 已清空呼叫号码列表")
    }

    /**
     * Unlike onStartup, a reconfig empties the list before applying the new config.
     */
    override fun onReconfig(config: JSONObject) {
        Logger.debug(logTag,"onReconfig: 收到新的配置")
        // 清空所有呼叫号码
        clearCallNumbers()
        lastConfig = config
        startGetMenu()
    }

    /**
     * Stores the config and follows the same path as a reconfig, without clearing the list.
     */
    override fun onStartup(config: JSONObject) {
        lastConfig = config
        startGetMenu()
    }

    /**
     * Timers are stopped and listeners removed before stopServer, so a late screen or config event
     * cannot restart the server. restartServer also checks state.isTeardown for events already in
     * flight.
     */
    override fun onTeardown() {
        Logger.debug(logTag, "onTeardown: 正在关闭服务器和清理资源")

        cancelReconnectTask()
        cancelCleanupTask()

        clearCallNumbers()

        screenManager.removeScreenListener(screenListener)
        screenManager.removeConfigListener(configListener)

        stopServer()

        Logger.debug(logTag, "onTeardown: 资源清理完成")
    }

    /**
     * 生成当前呼叫号码列表的JSON对象
     * @return JSON对象，包含呼叫号码列表和其他相关信息
     */
    fun buildCallNumbersJson(newCall: String): JSONObject {

        // For example, after calls of "12" and then "34" the result is
        // {"callNumbers":["12","34"],"count":2,"maxCount":9,"timestamp":<ms>,"newCall":"34"}.
        // Clear operations pass "" as newCall.
        val root = JSONObject()

        // 创建 callNumbers 数组
        val callNumbersArray = JSONArray()
        // The list is copied under the lock and then iterated without holding it.
        synchronized(listLock) { callNumbers.toList() }.forEach { entry ->
            callNumbersArray.put(entry.number)
        }

        root.put("callNumbers", callNumbersArray)
        root.put("count", callNumbers.size)
        root.put("maxCount", maxCount)
        root.put("timestamp", System.currentTimeMillis())
        root.put("newCall",newCall)
        return root
    }


    /**
     * 移除指定的呼叫号码
     * @param number 要移除的号码
     * @return 是否成功移除（true：找到并移除；false：未找到）
     */
    fun removeCallNumber(number: String): Boolean {
        // Removes every entry whose number equals the argument exactly, so "12" does not match
        // "0012". It returns true when at least one entry was removed.
        var removedCount = 0

        synchronized(listLock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                callNumbers.removeIf { entry ->
                    if (entry.number == number) {
                        removedCount++
                        true
                    } else {
                        false
                    }
                }
            } else {
                // Android 7.0以下版本的兼容处理
                val iterator = callNumbers.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.number == number) {
                        iterator.remove()
                        removedCount++
                    }
                }
            }
        }

        if (removedCount > 0) {
            Logger.debug(logTag, "已移除呼叫号码: $number, 共移除 $removedCount 条, 当前数量: ${synchronized(listLock) { callNumbers.size }}")
        } else {
            Logger.debug(logTag, "未找到呼叫号码: $number")
        }

        return removedCount > 0
    }

    /**
     * 客户端处理器
     */
    inner class ClientHandler(private val socket: Socket) : Runnable {
        /**
         * Captured when the handler is created, so logs still show the peer after the socket
         * closes.
         */
        private val remoteAddr = "${socket.remoteSocketAddress}"
        /**
         * Cleared only by onDisconnected; processFrames checks it before reading each frame.
         */
        private var connected = true

        override fun run() {
            try {
                // Both streams are closed by use when processing ends. The finally below then
                // closes the socket if it is still open.
                socket.getInputStream().use { inputStream ->
                    socket.getOutputStream().use { outputStream ->
                        // 连接成功后立即发送空号码列表
                        sendEmptyList(outputStream)
                        // 主要处理循环
                        processFrames(inputStream, outputStream)
                    }
                }
            } catch (e: SocketException) {
                Logger.debug(logTag, "客户端 [$remoteAddr] 连接异常断开: ${e.message}")
                onDisconnected()
            } catch (e: IOException) {
                Logger.debug(logTag, "与客户端 [$remoteAddr] 通信发生IO错误: ${e.message}")
                onDisconnected()
            } finally {
                closeSocket()
                Logger.debug(logTag, "与客户端 [$remoteAddr] 的连接已关闭。")
            }
        }

        /**
         * 发送空号码列表
         */
        private fun sendEmptyList(outputStream: OutputStream) {
            // Waits 200 ms before writing the empty-list frame. Errors are not rethrown: they only
            // clear connected. On connect, that makes processFrames exit at once; after a command,
            // it ends the loop at the next pass.
            try {
                Thread.sleep(200)
                outputStream.write(ExistingNumFrames.buildEmptyNumListFrame())
                outputStream.flush()
                Logger.debug(logTag, "服务端 -> 已发送空号码列表（0x64空包）")
            } catch (e: Exception) {
                Logger.debug(logTag, "发送空号码列表时出错: ${e.message}")
                onDisconnected()
            }
        }

        /**
         * 帧处理主循环
         */
        private fun processFrames(inputStream: InputStream, outputStream: OutputStream) {
            // Expected frame layout: 0xBA, one length byte, then that many payload bytes whose
            // first byte is the command. Any other byte in header position is dropped one at a
            // time until a 0xBA appears.
            Logger.debug(logTag, "客户端 [$remoteAddr] -> 进入多功能数据帧监听模式 (按命令分发)...")

            while (connected && !Thread.currentThread().isInterrupted) {
                try {
                    // 1. 读取并同步头部
                    val header1 = inputStream.read()
                    if (header1 == -1) {
                        Logger.debug(logTag, "客户端 [$remoteAddr] 数据流结束。")
                        onDisconnected()
                        break
                    }
                    if (header1 != 0xBA) {
                        Logger.debugFormat(logTag, "客户端 [%s] -> 丢弃无效字节: 0x%02X\n", remoteAddr, header1)
                        continue
                    }

                    // 2. 读取并验证负载长度
                    val len = inputStream.read()
                    if (len == -1) {
                        Logger.debug(logTag, "客户端 [$remoteAddr] 在读取长度时连接断开。")
                        onDisconnected()
                        break
                    }
                    // read() yields 0 to 255 here, so only a zero length is skipped. The byte
                    // after it is then tested as a new header.
                    if (len <= 0) {
                        Logger.debugFormat(logTag, "客户端 [%s] -> 收到无效或空负载长度: %d. 正在重新同步...\n", remoteAddr, len)
                        continue
                    }

                    // 3. 读取指定长度的负载
                    val payload = ByteArray(len)
                    // A single read is taken as the whole payload. Fewer bytes than len ends the
                    // connection instead of waiting for more.
                    val bytesRead = inputStream.read(payload, 0, len)
                    if (bytesRead < len) {
                        Logger.debugFormat(logTag, "客户端 [%s] -> 读取负载数据不完整 (期望 %d, 实际 %d)，连接可能已断开。\n", remoteAddr, len, bytesRead)
                        onDisconnected()
                        break
                    }

                    // 记录原始帧
                    logRawFrame(remoteAddr, header1.toByte(), len.toByte(), payload)

                    // 完整数据帧（帧头 + 长度 + 负载）
                    val fullFrame = ByteArray(len + 2)
                    // The frame parsers take the complete frame. A call frame with len 6 becomes
                    // an 8-byte array: header, length and six payload bytes.
                    fullFrame[0] = header1.toByte()
                    fullFrame[1] = len.toByte()
                    System.arraycopy(payload, 0, fullFrame, 2, len)

                    // 4. 根据命令字分发处理
                    val command = payload[0]

                    // 0x62 and 0x99 require len 2, while 0x61 and 0x65 require len 6. On a
                    // mismatch the payload has already been consumed, so skipping the frame keeps
                    // the stream aligned.
                    when (command) {
                        0x62.toByte() -> { // 清除所有呼叫号码 (0x62)
                            if (len != 2) {
                                Logger.debugFormat(logTag, "客户端 [%s] -> 清除所有呼叫号码长度不匹配. 期望: %d, 收到: %d\n", remoteAddr, 2, len)
                                continue
                            }
                            handleClearAllRequest(ClientFrame(len.toByte(), payload), outputStream)
                        }
                        0x99.toByte() -> { // 心跳 (0x99)
                            if (len != 2) {
                                Logger.debugFormat(logTag, "客户端 [%s] -> 心跳命令长度不匹配. 期望: %d, 收到: %d\n", remoteAddr, 2, len)
                                continue
                            }
                            handleHeartbeat(ClientFrame(len.toByte(), payload), outputStream)
                        }
                        0x61.toByte() -> { // 呼叫命令 (0x61)
                            if (len != 6) {
                                Logger.debugFormat(logTag, "客户端 [%s] -> 呼叫命令长度不匹配. 期望: %d, 收到: %d\n", remoteAddr, 6, len)
                                continue
                            }
                            // After a valid or rejected call, the client gets the handler's reply
                            // (if any), then an empty-list frame, then the full list. For example,
                            // with 10 stored numbers it receives the empty frame, batch 0 with 8
                            // numbers and batch 1 with 2.
                            try {
                                // 使用完整数据帧进行解析
                                val callFrame = CallRequestFrame(fullFrame)
                                handleCallRequest(callFrame, outputStream)
                                // 发送空号码包
                                sendEmptyList(outputStream)
                                // 发送所有呼叫号码
                                sendCallNumbers(synchronized(listLock) { callNumbers.toList() }, outputStream)
                            } catch (e: IllegalArgumentException) {
                                Logger.debugFormat(logTag, "客户端 [%s] -> 呼叫请求帧解析失败: %s\n", remoteAddr, e.message)
                                Logger.debugFormat(logTag, "客户端 [%s] -> 原始错误帧: %s\n", remoteAddr, bytesToHex(fullFrame))
                            }
                        }
                        // Follows the same order as a call: handler reply, empty-list frame, then
                        // the full list.
                        0x65.toByte() -> { // 清除特定号码 (0x65)
                            if (len != 6) {
                                Logger.debugFormat(logTag, "客户端 [%s] -> 清除呼叫号码长度不匹配. 期望: %d, 收到: %d\n", remoteAddr, 6, len)
                                continue
                            }
                            try {
                                val clearFrame = ClearNumRequestFrame(fullFrame)
                                handleClearRequest(clearFrame, outputStream)
                                // 发送空号码包
                                sendEmptyList(outputStream)
                                // 发送所有呼叫号码
                                sendCallNumbers(synchronized(listLock) { callNumbers.toList() }, outputStream)
                            } catch (e: IllegalArgumentException) {
                                Logger.debugFormat(logTag, "客户端 [%s] -> 呼叫请求帧解析失败: %s\n", remoteAddr, e.message)
                                Logger.debugFormat(logTag, "客户端 [%s] -> 原始错误帧: %s\n", remoteAddr, bytesToHex(fullFrame))
                            }
                        }
                        else -> {
                            // Unknown commands are dropped without a reply, and the connection
                            // continues.
                            Logger.debugFormat(logTag, "客户端 [%s] -> 收到未知命令: 0x%02X, 负载长度: %d. 帧被丢弃.\n", remoteAddr, command, len)
                        }
                    }

                } catch (e: IOException) {
                    // This also catches the IOException that sendCallNumbers throws on any send
                    // failure, which ends the connection.
                    Logger.debug(logTag, "客户端 [$remoteAddr] 连接异常: ${e.message}")
                    onDisconnected()
                    break
                } catch (e: IllegalArgumentException) {
                    Logger.debug(logTag, "客户端 [$remoteAddr] 帧构造异常: ${e.message}")
                } catch (e: Exception) {
                    // This includes the RuntimeException that sendCallNumbers raises when
                    // interrupted, for example by shutdownNow, so an interrupted send ends the
                    // connection.
                    Logger.debug(logTag, "客户端 [$remoteAddr] 处理过程中发生未知异常: ${e.message}")
                    e.printStackTrace()
                    onDisconnected()
                    break
                }
            }
        }

        /**
         * 处理呼叫请求
         */
        private fun handleCallRequest(callFrame: CallRequestFrame, outputStream: OutputStream) {
            // Invalid frames get no reply, but processFrames still sends the empty frame and the
            // full list afterwards.
            Logger.debugFormat(logTag, "客户端 [%s] -> 收到呼叫请求: %s", remoteAddr, callFrame)

            if (callFrame.isValid()) {
                val validCallNumber = callFrame.getCallNumber()
                Logger.debug(logTag, "服务端 -> 正在处理呼叫号码: $validCallNumber")

                // 添加到呼叫列表
                addCallNumber(validCallNumber)
                // Listeners get the updated list with this number as newCall.
                notifyNewCall(buildCallNumbersJson(validCallNumber))
                // 发送插入响应
                val responseEncoder = CallRequestEncoder(1.toByte(), validCallNumber)
                val responseBytes = responseEncoder.encode()
                outputStream.write(responseBytes)
                outputStream.flush()

                Logger.debugFormat(logTag, "服务端 -> 已回复插入响应 (号码: %s)", validCallNumber)
            } else {
                Logger.debug(logTag, "客户端 [$remoteAddr] -> 呼叫请求校验失败，已忽略。")
            }
        }

        /**
         * 处理清除请求
         */
        private fun handleClearRequest(frame: ClearNumRequestFrame, outputStream: OutputStream) {
            // The reply and the listener update happen even when the number was not in the list,
            // because the result of removeCallNumber is not checked.
            Logger.debugFormat(logTag, "客户端 [%s] -> 收到清除呼叫请求: %s\n", remoteAddr, frame)
            if (frame.isValid()) {
                val number = frame.getCallNumber()
                Logger.debug(logTag, "服务端 -> 正在清除呼叫号码: $number")

                // 清除呼叫号码
                removeCallNumber(number)
                // newCall is "" because nothing was called.
                notifyNewCall(buildCallNumbersJson(""))
                // 发送清除响应
                val responseFrame = ClearNumResponseEncoder(0.toByte(), number)
                val responseBytes = responseFrame.encode()
                outputStream.write(responseBytes)
                outputStream.flush()

                Logger.debugFormat(logTag, "服务端 -> 已响应清除请求 (号码: %s) ->response:%s\n", number, responseFrame.toString())
            } else {
                Logger.debug(logTag, "客户端 [$remoteAddr] -> 清除请求校验失败，已忽略。")
            }
        }

        /**
         * 处理清除所有呼叫号码请求
         */
        private fun handleClearAllRequest(clearFrame: ClientFrame, outputStream: OutputStream) {

            // 清除所有呼叫号码
            clearCallNumbers()
            // Clears the list, notifies listeners, and then replies with a 0x62 frame. Unlike
            // calls and single clears, no list frames follow.
            notifyNewCall(buildCallNumbersJson(""))
            Logger.debugFormat(logTag, "客户端 [%s] -> 收到清除所有号码请求(0x62)，准备回复...\n", remoteAddr)
            val response = ServerFrame(0x62.toByte(), 0.toByte())

            val resp = response.toBytes()
            outputStream.write(resp)
            outputStream.flush()
            Logger.debugFormat(logTag, "客户端 [%s] -> 清除所有回复已发送: %s (%s)\n", remoteAddr, bytesToHex(resp), response.toString())
        }

        /**
         *  处理心跳请求
         */
        private fun handleHeartbeat(frame: ClientFrame, outputStream: OutputStream) {
            // Replies with a 0x99 frame and leaves the call list untouched.
            Logger.debugFormat(logTag, "客户端 [%s] -> 收到心跳请求(0x99)，准备回复...\n", remoteAddr)

            val response = ServerFrame(0x99.toByte(), 0.toByte())

            val resp = response.toBytes()
            outputStream.write(resp)
            outputStream.flush()

            Logger.debugFormat(logTag, "客户端 [%s] -> 心跳回复已发送: %s (%s)\n", remoteAddr, bytesToHex(resp), response.toString())
        }

        /**
         * 发送呼叫号码列表
         */
        private fun sendCallNumbers(callNumbers: List<CallNumberEntry>?, outputStream: OutputStream) {
            // Waits 100 ms before sending. An empty list produces one empty-list frame.
            try {
                Thread.sleep(100)

                if (callNumbers == null || callNumbers.isEmpty()) {
                    Logger.debug(logTag, "服务端 -> 没有呼叫号码，发送空列表")
                    outputStream.write(ExistingNumFrames.buildEmptyNumListFrame())
                    outputStream.flush()
                    return
                }

                // A further 100 ms pause before the numbered frames.
                Thread.sleep(100)

                // 过滤并转换为 NumberEntry
                val numberEntries = callNumbers
                    .filterNotNull()
                    .map { entry ->
                        NumberEntry(entry.number.padNumber4(), 0)
                    }

                if (numberEntries.isEmpty()) {
                    Logger.debug(logTag, "服务端 -> 没有有效的呼叫号码，发送空列表")
                    outputStream.write(ExistingNumFrames.buildEmptyNumListFrame())
                    outputStream.flush()
                    return
                }

                // Each number is padded to 4 characters by padNumber4 before framing.
                Logger.debug(logTag, "服务端 -> 开始发送所有呼叫号码，总数: ${numberEntries.size}")

                // 按每包8个号码进行分包发送（一帧最多8个）
                val batchSize = 8
                // Frames carry up to 8 numbers, and the batch index is the packet id. For example,
                // 17 numbers are sent as ids 0, 1 and 2 holding 8, 8 and 1.
                val batches = numberEntries.chunked(batchSize)

                batches.forEachIndexed { index, batch ->
                    Logger.debug(logTag, "服务端 -> 发送第 ${index + 1} 批，包含 ${batch.size} 个号码，包ID=$index")
                    val frame = ExistingNumFrames.buildNumListFrame(batch, index)
                    outputStream.write(frame)
                    outputStream.flush()
                    Logger.debug(logTag, "服务端 -> 已发送第 ${index + 1} 批号码")

                    // 如果还有更多批次，等待一下
                    if (batches.size > 1 && index < batches.size - 1) {
                        // A 50 ms pause separates batches; none follows the last one.
                        Thread.sleep(50)
                    }
                }

                Logger.debug(logTag, "服务端 -> 所有批次发送完成，共 ${batches.size} 批")

            } catch (e: InterruptedException) {
                // The interrupt flag is restored before the rethrow, so the read loop's
                // Thread.currentThread().isInterrupted check also stops after the generic catch
                // ends the connection.
                Logger.debug(logTag, "服务端 -> 发送过程中被中断: ${e.message}")
                Thread.currentThread().interrupt()
                throw RuntimeException(e)
            } catch (e: Exception) {
                Logger.debug(logTag, "服务端 -> 发送呼叫号码时发生错误: ${e.message}")
                // Wrapped so the read loop's IOException branch ends the connection.
                throw IOException("发送呼叫号码失败", e)
            }
        }

        /**
         * 记录原始帧数据
         */
        private fun logRawFrame(remoteAddr: String, header1: Byte, len: Byte, payload: ByteArray) {
            // Rebuilds the header, length and payload only for the timestamped hex log line.
            val fullFrame = ByteArray(2 + payload.size)
            fullFrame[0] = header1
            fullFrame[1] = len
            System.arraycopy(payload, 0, fullFrame, 2, payload.size)
            Logger.debugFormat(logTag, "%s - 客户端 [%s] -> 收到原始数据帧: %s\n", timestamp(), remoteAddr, bytesToHex(fullFrame))
        }
        /**
         * 处理断开连接
         */
        private fun onDisconnected() {
            // Only clears the flag. The socket is closed in run's finally block.
            connected = false
            Logger.debug(logTag, "客户端 [$remoteAddr] 已断开连接")
        }
        /**
         * 安全地关闭socket
         */
        private fun closeSocket() {
            try {
                // Also reached after the streams' use blocks have already closed the socket, hence
                // the isClosed check.
                if (!socket.isClosed) {
                    socket.close()
                }
            } catch (e: IOException) {
                Logger.debug(logTag, "关闭客户端 [$remoteAddr] 的socket时出错: ${e.message}")
            }
        }
        /**
         * 将字节数组转换为十六进制字符串
         */
        private fun bytesToHex(bytes: ByteArray?): String {
            // Each byte is written as two uppercase hex digits with a space between bytes: the
            // bytes 0xBA and 0x02 become "BA 02". Formatter prints negative bytes as their
            // unsigned value.
            if (bytes == null) return "null"
            val sb = StringBuilder()
            for (b in bytes) {
                sb.append(String.format("%02X ", b))
            }
            return sb.toString().trim()
        }
        /**
         * 将字符串补齐4位（不足补0）
         */
        private fun String.padNumber4(): String {
            // Numeric strings are formatted with %04d: "7" gives "0007", "00012" gives "0012",
            // "12345" stays "12345" and "-5" gives "-005". Other strings: "A12" gives "0A12",
            // "AB1234" keeps its last four as "1234", and "AB" gives "00AB".
            return try {
                // 尝试转换为数字，如果是数字字符串则格式化
                val num = this.toInt()
                String.format("%04d", num)
            } catch (e: NumberFormatException) {
                // 如果不是纯数字：3位前补0，4位及以上取后4位，否则左侧补0
                if (this.length == 3) "0$this" else if (this.length >= 4) this.takeLast(4) else this.padStart(4, '0')
            }
        }
    }
}
