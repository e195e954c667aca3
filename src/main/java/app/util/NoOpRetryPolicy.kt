/*
 * Declines every retry, so submitRetry returns false unless isCancelled is set; its hooks do
 * nothing.
 */
package app.util

class NoOpRetryPolicy : AbstractRetryPolicy() {
    override fun shouldRetry(retryable: RetryableTask, reason: Any?): Boolean {
        return false
    }

    override fun onRetry(api: RetryableTask, reason: Any?) {
    }

    override fun onCancel(api: RetryableTask, cancelPolicy: Boolean) {
    }
}
