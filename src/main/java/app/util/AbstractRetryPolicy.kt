/*
 * Base for retry policies tied to the thread that constructed them: every public call first runs
 * checkThread, which throws IllegalAccessError on any other thread. submitRetry is the entry
 * point. It skips tasks whose isCancelled flag is set. Otherwise it asks the subclass's
 * shouldRetry and then either schedules through onRetry or passes the task to onCancel with the
 * policy state kept.
 */
package app.util

abstract class AbstractRetryPolicy protected constructor() {
    private val creationThread: Thread

    init {
        this.creationThread = Thread.currentThread()
    }

    fun cancelRetry(task: RetryableTask, cancelPolicy: Boolean = true) {
        checkThread()
        task.isCancelled = false
        onCancel(task, cancelPolicy)
    }


    fun submitRetry(task: RetryableTask, reason: Any?): Boolean {
        checkThread()
        if (task.isCancelled) {
            // Never thrown; it only gives the warning a stack trace of the caller.
            val t= RuntimeException()
            Logger.warnThrowable(task.tag, t,
                    task.prefix + "~ retry[" + task.name + "] ignored by retrying!")
            return true
        } else if (shouldRetry(task, reason)) {
            onRetry(task, reason)
            return true
        } else {
            onCancel(task, false)
            return false
        }
    }


    protected fun checkThread() {
        if (Thread.currentThread() != creationThread) {
            throw IllegalAccessError("This method must access in create thread["
                    + this.creationThread + "], current is:" + Thread.currentThread())
        }
    }

    protected abstract fun shouldRetry(retryable: RetryableTask, reason: Any?): Boolean

    protected abstract fun onRetry(retryable: RetryableTask, reason: Any?)

    protected abstract fun onCancel(retryable: RetryableTask, cancelPolicy: Boolean)
}
