/*
 * Work a retry policy reruns; retryContext holds per-task policy state, and isCancelled gates
 * reruns.
 */
package app.util

abstract class RetryableTask(val tag: String, val prefix: String, val name: String, private val mPolicy: AbstractRetryPolicy) {
    var retryContext: RetryContext? = null
    var isCancelled: Boolean = false
    abstract fun run()
}
