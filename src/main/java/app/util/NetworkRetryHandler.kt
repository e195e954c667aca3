/*
 * Backoff policy that pauses retries while the network is down. It registers with the
 * NetworkMonitor singleton on construction and keeps a list of the tasks it has scheduled. A task
 * gets a BackoffState on its first onRetry and is dropped when its policy is cancelled.
 * Connectivity changes fan out over that list: a reconnect reruns each task at once, and a
 * disconnect resets each state.
 */
package app.util

abstract class NetworkRetryHandler : BackoffRetryPolicy(), NetworkMonitor.NetworkListener {
    private val networkMonitor: NetworkMonitor
    private val retryables: MutableList<RetryableTask>

    init {
        this.retryables = ArrayList()
        this.networkMonitor = NetworkMonitor.getInstance()
        networkMonitor.addListener(this)
    }

    override fun onCancel(api: RetryableTask, cancelPolicy: Boolean) {
        super.onCancel(api, cancelPolicy)
        if (cancelPolicy) {
            retryables.remove(api)
        }
    }

    override fun onRetry(api: RetryableTask, reason: Any?) {
        var backoffState: BackoffState?

        backoffState = api.retryContext as BackoffState?
        if (backoffState == null) {
            backoffState = BackoffState(api)
            api.retryContext = backoffState
            retryables.add(api)
        }

        // Offline, any timer is cancelled and the ladder restarts at level 0; the rerun then waits
        // for onNetworkChanged.
        if (networkMonitor.isConnected()) {
            backoffState.advancePolicy(reason.toString())
        } else {
            backoffState.reset()
            val msg = api.prefix + "~ Retry [" + api.name + "-" + api.hashCode() + "] wait on network[" + reason.toString() + "]"
            if (Logger.isLoggable(api.tag, 2)) {
                Logger.verboseThrowable(api.tag, null, msg)
            }
        }
    }

    override fun onNetworkChanged(connected: Boolean, name: String?, type: String?) {
        if (connected) {
            for (retryable in retryables) {
                val backoffState = retryable.retryContext ?: continue
                (backoffState as BackoffState).retryNow()
            }
        } else {
            for (retryableTask in retryables) {
                val backoffState = retryableTask.retryContext ?: continue
                (backoffState as BackoffState).reset()
            }
        }
    }
}
