/*
 * Runs network API calls through one shared NetCore engine, each wrapped in an ApiTask that has a
 * message loop and a retry policy. Subclasses supply requestApi, and the final request method
 * installs NetCore's block handler around that call. The static requestApiRstJson helpers wrap a
 * plain node/path/method/params call in an EngineRequest and start it, using App.apiTask and the
 * shared DefaultRetry unless told otherwise. DefaultRetry decides which NetCoreException type/code
 * pairs are retried. It parks calls whose method is blocked until a NetCore status change releases
 * them.
 */
package com.dorsazo.net

import android.content.pm.PackageManager
import android.os.RemoteException
import apirequest.ApiTask
import apirequest.ResultCallback
import ashy.earl.common.app.App
import ashy.earl.common.task.MessageLoop
import com.dorsazo.data.FatalError
import java.io.IOException
import app.message.BinaryCall
import org.json.JSONException
import org.json.JSONObject
import app.util.AbstractRetryPolicy
import app.util.NetworkRetryHandler
import app.util.NoOpRetryPolicy
import app.util.RetryableTask

abstract class ApiRequest(method: String) : apirequest.ApiRequest<Any>(method)
{
    companion object {
        /**
         * Fetched lazily on first use, then shared by every request and by
         * DefaultRetry.handleError.
         */
        private val netCore: NetCore by lazy { NetCore.getInstance() }

        @JvmStatic
        val defaultPolicy: NetworkRetryHandler
            get() = mDefaultRetry

        @JvmStatic
        fun requestApiRstJson(
            node: String,
            path: String,
            method: String,
            params: String,
            callback: ResultCallback<*, in NetCoreException>
        ): ApiTask<Any>
        {
            // Delegates to the full overload with App.apiTask as the loop and the shared default
            // retry policy.
            return requestApiRstJson(node, path, method, params, callback, App.apiTask, mDefaultRetry)
        }

        @JvmStatic
        fun requestApiRstJson(
            node: String,
            path: String,
            method: String,
            params: String,
            callback: ResultCallback<*, in NetCoreException>,
            apiLoop: MessageLoop,
        ): ApiTask<Any>
        {
            return requestApiRstJson(node, path, method, params, callback, apiLoop, mDefaultRetry)
        }

        @JvmStatic
        fun requestApiRstJson(
            node: String,
            path: String,
            method: String,
            params: String,
            callback: ResultCallback<*, in NetCoreException>,
            apiLoop: MessageLoop,
            policy: AbstractRetryPolicy,
        ): ApiTask<Any>
        {
            val req = EngineRequest(method, node, path, params)
            // The callback is cast to ResultCallback<Any, Throwable> so ApiTask accepts it; the
            // cast is unchecked and converts nothing.
            return ApiTask(netCore, req, callback as ResultCallback<Any, Throwable>, policy, apiLoop).start()
        }

        @JvmStatic
        val NO_RETRY: NoOpRetryPolicy = NoOpRetryPolicy()
        /**
         * A single instance, so its pending list and listener are shared by every request that
         * uses the default policy.
         */
        private val mDefaultRetry = DefaultRetry()
        /**
         * Policy id handed to resetPolicy when a server-side error should wait a minute before
         * retrying.
         */
        private const val POLICY_1_MINUTE_LATER = 2

        class EngineRequest constructor(method: String, private val node: String,
                                        private val path: String, private val params: String)
            : ApiRequest(method) {

            private val requestMethod: String = method
            override fun requestApi(engine: NetCore): String {
                // The identity converter passes the engine's response through unchanged, and the
                // result is then cast to String.
                return engine.callApi(node, path, requestMethod, params, { x -> x }) as String
            }
        }
    }

    class DefaultRetry : NetworkRetryHandler()
    {
        /**
         * Tasks parked while their method is blocked; entries leave on cancel, on a later retry,
         * or when ClearingListener drains the list.
         */
        private val pending = ArrayList<RetryableTask>()
        /**
         * Created and registered with NetCore only on the first blocked-method error, then reused
         * and never removed.
         */
        private var listener: com.dorsazo.net.ResultCallback? = null

        override fun onCancel(api: RetryableTask, fromRetry: Boolean) {
            super.onCancel(api, fromRetry)
            // Dropping a cancelled task keeps a later unblock from rerunning it.
            pending.remove(api)
        }

        override fun shouldRetry(api: RetryableTask, error: Any?): Boolean {
            return isRetryable(api, error as NetCoreException)
        }

        override fun onRetry(api: RetryableTask, error: Any?) {
            handleError(api, error as NetCoreException)
        }

        inner class ClearingListener : com.dorsazo.net.ResultCallback {
            override fun onResult(error: FatalError) {}
            override fun onStatus(status: Int) {
                // Only statuses with bit 0x80 set release the queue. The list is copied and
                // cleared before any task runs, so a rerun task that blocks again and adds itself
                // back does not disturb the loop.
                if ((status and 0x80) != 0) {
                    val tasks = pending.toList()
                    pending.clear()
                    tasks.forEach { it.run() }
                }
            }
        }

        protected fun isRetryable(retryable: RetryableTask, e: NetCoreException): Boolean {
            // Type 1 retries only on code 29, types 2–4 always, type 5 only on 5xx codes (503 /
            // 100 = 5), and type 6 only on 475; every other case returns false.
            when(e.type) {
                1 -> {
                    if (e.code == 29) {
                        return true
                    }
                }
                2,
                3,
                4 -> {
                    return true
                }
                5 -> {
                    if (e.code / 100 == 5) {
                        //
                        // 服务器异常，稍后重试
                        //
                        return true
                    }
                }
                6 -> {
                    if (e.code == 475) {
                        return true
                    }
                }
            }
            return false
        }

        protected fun handleError(api: RetryableTask, e: NetCoreException) {
            // The exception message is used as the method name to ask NetCore whether that method
            // is still blocked.
            if (e.type == 1 && e.code == 29) {
                //
                // 方法被封禁时加入等待列表，解封后立即重试
                //
                val conn = netCore
                // If the block has already lifted, the task reruns at once and skips the base
                // class's retry scheduling.
                if (!conn.isMethodBlocked(e.message)) {
                    pending.remove(api)
                    api.run()
                } else {
                    if (listener == null) {
                        val lsn = ClearingListener()
                        conn.addListener(lsn)
                        listener = lsn
                    }
                    pending.add(api)
                }
            }
            else {
                pending.remove(api)
                // Every other retryable error goes through the base handler's normal retry
                // scheduling.
                super.onRetry(api, e)

                // Type 5 errors, and type 2 errors with a 5xx code such as 502, are switched to
                // the one-minute-later policy after the base retry is set up.
                if (e.type == 5
                    || (e.type == 2 && e.code / 100 == 5)) {
                    //
                    // 改用1分钟后再试的策略
                    //
                    resetPolicy(api, POLICY_1_MINUTE_LATER)
                }
            }
        }
    }

    @JvmOverloads
    fun makeRequest(
        callback: ResultCallback<*, in NetCoreException>?, apiLoop: MessageLoop = App.apiTask,
        policy: AbstractRetryPolicy = mDefaultRetry ): ApiTask<Any>
    {
        // A null callback becomes a no-op, so ApiTask always has a callback to invoke.
        val cb = (callback ?: ResultCallback<Any, NetCoreException> { _, _ -> }) as ResultCallback<Any, Throwable>
        // The caller's thread must have a current MessageLoop, or the !! throws before the task
        // starts.
        return ApiTask(netCore, this, cb, policy, apiLoop, MessageLoop.current()!!, "netcore", "Api").start()
    }

    @JvmOverloads
    fun makeRequest(
        callback: BinaryCall?, apiLoop: MessageLoop = App.apiTask,
        policy: AbstractRetryPolicy = mDefaultRetry ): ApiTask<Any>
    {
        val cb = if (callback != null) {
            // The error is cast to NetCoreException?, so any other Throwable reaching this lambda
            // would throw ClassCastException.
            ResultCallback<Any, Throwable> { result, error -> callback.invoke(result, error as NetCoreException?) }
        } else {
            ResultCallback<Any, Throwable> { _, _ -> }
        }
        return ApiTask(netCore, this, cb, policy, apiLoop, MessageLoop.current()!!, "netcore", "Api").start()
    }

    /**
     * makeRequest with a Kotlin callback that gets the result as a String.
     */
    @JvmSynthetic
    fun makeRequest(
        callback: (String?, NetCoreException?) -> Unit, apiLoop: MessageLoop = App.apiTask,
        policy: AbstractRetryPolicy = mDefaultRetry ): ApiTask<Any> =
        makeRequest(ResultCallback<String, NetCoreException> { result, error -> callback(result, error) }, apiLoop, policy)

    /**
     * Always returns null.
     */
    protected fun mockRequest(): String? {
        return null
    }

    /**
     * Non-NetCoreException errors become type 1, code 0 with an empty message, and isRetryable
     * never retries that combination.
     */
    override fun convertError(e: Throwable): NetCoreException {
        return if (e is NetCoreException)
        {
            e
        }
        else
        {
            NetCoreException(1, 0, "", e, null)
        }
    }

    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class,
            IllegalAccessException::class, JSONException::class)
    /**
     * Final, so every subclass call runs with the block handler set; the finally block clears it
     * even when requestApi throws.
     */
    final override fun request(arg: Any?): Any? {
        val engine = arg as NetCore
        engine.setBlockHandler(NetCore.blockCheckHandler)
        try {
            return requestApi(engine)
        } finally {
            engine.setBlockHandler(null)
        }
    }

    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class,
            IllegalAccessException::class, JSONException::class)
    /**
     * Subclass hook that does the actual call; it runs only inside request, with NetCore's block
     * handler installed.
     */
    protected abstract fun requestApi(engine: NetCore): Any?

    protected fun getSingleData(jsonObject: JSONObject?): JSONObject? {
        if (jsonObject == null) {
            return null
        }
        val data = jsonObject.optJSONArray("data")
        // Yields the first element of the "data" array, or null when the array is missing or empty
        // or its first element is not an object.
        return if (data == null || data.length() == 0) null else data.optJSONObject(0)
    }
}

/**
 * makeRequest(request) { result, error -> } for Kotlin callers: the callback gets the result as T
 * and the error as a NetCoreException, on the calling loop.
 */
fun <T> makeRequest(request: ApiRequest, callback: (T?, NetCoreException?) -> Unit): ApiTask<Any> =
    request.makeRequest(ResultCallback<T, NetCoreException> { result, error -> callback(result, error) })
