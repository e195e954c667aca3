/*
 * Runs an ApiRequest on an API message loop and delivers its result or converted error on a
 * callback loop, retrying failures through an AbstractRetryPolicy. start posts the task to the API
 * loop, run calls request and posts callback to the callback loop, and callback either hands the
 * error to the retry policy or reports to the ResultCallback. When the policy fires retryHandler,
 * it calls start again, so the same task object is reused for every attempt. The working flag
 * rejects a second start while an attempt is still pending.
 */
package apirequest

import app.util.AbstractRetryPolicy
import app.util.RetryableTask
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func2Task
import ashy.earl.common.task.MessageLoop

class ApiTask<T : Any>(private val argument: Any?, private val mApi : ApiRequest<T>,
                       private val mCallback: ResultCallback<T, Throwable>,
                       private val mPolicy: AbstractRetryPolicy,
                       private val mApiLoop: MessageLoop,
                       private val mCallbackLoop: MessageLoop = MessageLoop.current()!!,
                       tag: String = "network",
                       prefix: String = "network") : CancelableTask() {

    private var working = false
    /**
     * Retry hook handed to the policy; callback clears working before submitting it, so the
     * restart in run passes the already-working check.
     */
    private val retryHandler = object : RetryableTask(tag, prefix, mApi.method, mPolicy) {
        override fun run() {
            this@ApiTask.start()
        }
    }

    fun start() : ApiTask<T> {
        if (isCanceled()) {
            throw IllegalAccessError("Already canceled!")
        }
        if (working) {
            throw IllegalStateException("Already working!")
        }
        working = true
        mApiLoop.postTask(this)
        return this
    }

    private fun callback(result: T?, error: Throwable?) {
        if (isCanceled()) return
        working = false
        // On failure, the pending retry is cancelled first; if the policy then accepts a new
        // retry, the caller is not told about this failed attempt.
        if (null != error) { // 如果失败
            mPolicy.cancelRetry(retryHandler, false)
            if (mPolicy.submitRetry(retryHandler, error)) { // 已经提交了重试的任务
                return
            }
        } else {
            mPolicy.cancelRetry(retryHandler, true)
        }
        mCallback.onResult(result, error)
    }

    override fun onCancelLocked() {
        mPolicy.cancelRetry(retryHandler)
        working = false
    }

    /**
     * Runs on mApiLoop; both success and failure are posted to mCallbackLoop, so the
     * ResultCallback and retry decisions happen on that loop.
     */
    override fun run() {
        if (isCanceled()) return
        try {
            val result = mApi.request(argument)
            mCallbackLoop.postTask(Func2Task({ r, e -> callback(r as T?, e as Throwable?) }, result, null))
        } catch (x: Throwable) {
            mCallbackLoop.postTask(Func2Task({ r, e -> callback(r as T?, e as Throwable?) }, null, mApi.convertError(x)))
        }
    }
}
