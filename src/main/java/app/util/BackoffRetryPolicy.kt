/*
 * Backoff retry built on AbstractRetryPolicy: each task gets a BackoffState in its retryContext
 * that climbs a fixed ladder of delays and posts reruns to the message loop of the thread that
 * created the state. Subclasses supply shouldRetry and onRetry and drive the state. onCancel
 * either wipes and detaches the state or only stops its timer, and resetPolicy jumps a task to a
 * slower level; tasks without a context are ignored by both.
 */
package app.util

import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.MessageLoop

abstract class BackoffRetryPolicy : AbstractRetryPolicy() {

    /**
     * With cancelPolicy false only the queued rerun is dropped, so level and count survive and the
     * next retry continues the same ladder; with true the state goes back to level 0 and is
     * detached from the task.
     */
    override fun onCancel(api: RetryableTask, cancelPolicy: Boolean) {
        val retryCt = api.retryContext ?: return
        val backoffState = retryCt as BackoffState
        if (cancelPolicy) {
            backoffState.reset()
        } else {
            backoffState.cancelPending()
        }

        if (cancelPolicy) {
            api.retryContext = null
        }
    }

    fun resetPolicy(retryable:RetryableTask, policy: Int) {
        val ct = retryable.retryContext ?: return
        val state = ct as BackoffState
        state.resetPolicy(policy)
    }

    class BackoffState(private val mRetry: RetryableTask) : RetryContext {
        private var policyIndex: Int = 0
        private var retryCount: Int = 0
        private var pendingTask: CancelableTask? = null
        private val executor :MessageLoop
        /**
         * Bound once so every posted Func0Task wraps the same retry reference.
         */
        private val retryAction = ::retry
        init {
            this.policyIndex = 0
            this.retryCount = 0
            // Requires a MessageLoop on the constructing thread, since the !! throws otherwise;
            // all delayed reruns are posted there.
            this.executor = MessageLoop.current()!!
        }

        /**
         * Counts the attempt, moves up a level once the count passes that level's cap, then
         * reschedules. From a fresh state the first call moves to 5-second with count 1. Counts 1
         * to 10 stay at 5 s, and the 11th call switches to 1-minute with count 1. Then come 20
         * tries at 1 min, 30 at 5 min, and 30 min until the count nears Int.MAX_VALUE, when it
         * wraps back to 5-second. An index outside the table stays as it is and gets the 5 s
         * fallback delay.
         */
        fun advancePolicy(reason:String) {
            val oldLevel: Int = this.policyIndex

            val oldCount = this.retryCount++
            when (this.policyIndex) {
                PolicyTable.NONE -> this.policyIndex = PolicyTable.FIVE_SECOND
                PolicyTable.FIVE_SECOND -> if (retryCount <= 10) {
                } else {
                    this.retryCount = 1
                    this.policyIndex = PolicyTable.ONE_MINUTE
                }
                PolicyTable.ONE_MINUTE -> if (retryCount <= 20) {
                } else {
                    this.retryCount = 1
                    this.policyIndex = PolicyTable.FIVE_MINUTE
                }
                PolicyTable.FIVE_MINUTE -> if (retryCount <= 30) {
                } else {
                    this.retryCount = 1
                    this.policyIndex = PolicyTable.HALF_HOUR
                }
                PolicyTable.HALF_HOUR -> if (retryCount <= Integer.MAX_VALUE - 100) {
                } else {
                    this.retryCount = 1
                    this.policyIndex = PolicyTable.FIVE_SECOND
                }
            }
            Logger.warn(mRetry.tag, mRetry.prefix + "~ advancePolicy for " + mRetry.name +
                    "-" + this.mRetry.hashCode() + ": " + PolicyTable.getName(oldLevel) +
                    "(" + oldCount + ") -> " + PolicyTable.getName(policyIndex) +
                    "(" + retryCount + "): " + reason)
            // Dropping the earlier timer first keeps at most one rerun queued per task.
            cancelPending()
            this.pendingTask= executor.postTaskDelayed(Func0Task(retryAction),
                        PolicyTable.getDelay(this.policyIndex)) as Func0Task
        }

        fun cancelPending() {
            val task: CancelableTask = this.pendingTask ?: return
            task.cancel()
            this.pendingTask = null
        }

        fun resetPolicy(policy: Int) {
            val old = this.policyIndex
            // Only moves to a higher level; a lower or equal one is ignored. The count is zeroed
            // so advancePolicy bumps it to 1 and stays at the new level, e.g. a reset to
            // ONE_MINUTE schedules a 60 s rerun.
            if (old < policy && policy >= 0) {
                val oldName = PolicyTable.getName(old)
                val newName = PolicyTable.getName(policy)
                Logger.warn(mRetry.tag, mRetry.prefix + "~ resetPolicy: " + oldName + " -> " + newName)
                this.policyIndex = policy
                this.retryCount = 0
                this.advancePolicy("reset-policy")
            }
        }

        fun retryNow() {
            cancelPending()
            if (this.mRetry.isCancelled) {
                Logger.warn(this.mRetry.tag, this.mRetry.prefix + "~ retryNow for " +
                        this.mRetry.name + "-" + this.mRetry.hashCode() +
                        " ignored by retrying")
                return
            }
            // Set before run so submitRetry and later timer or network triggers ignore the task
            // until cancelRetry clears the flag.
            this.mRetry.isCancelled = true
            this.mRetry.run()
        }

        fun reset() {
            this.policyIndex = 0
            this.retryCount = 0
            cancelPending()
        }

        private fun retry() {
            // Timer callback: the posted task has already fired, so it is only forgotten, not
            // cancelled.
            this.pendingTask = null
            if (this.mRetry.isCancelled) {
                Logger.warn(this.mRetry.tag, this.mRetry.prefix + "~ retryNow for " +
                        this.mRetry.name + "-" + this.mRetry.hashCode() +
                        " ignored by retrying")
                return
            }
            this.mRetry.isCancelled = true
            this.mRetry.run()
        }


        companion object PolicyTable {
            private const val NONE: Int = 0
            private const val FIVE_SECOND: Int = 1
            private const val ONE_MINUTE: Int = 2
            private const val FIVE_MINUTE: Int = 3
            private const val HALF_HOUR: Int = 4

            private fun getName(id:Int):String {
                when(id) {
                    NONE ->  return "none"
                    FIVE_SECOND -> return "5-second"
                    ONE_MINUTE -> return "1-minute"
                    FIVE_MINUTE -> return "5-minute"
                    HALF_HOUR  -> return "30-minute"
                    else ->  return "unknow-$id"
                }
            }

            private fun getDelay(id:Int):Long {
                when(id) {
                    NONE ->  return 0
                    FIVE_SECOND ->  return 1000*5
                    ONE_MINUTE  ->  return 1000*60
                    FIVE_MINUTE ->  return 1000*60*5
                    HALF_HOUR   ->  return 1000*60*30
                    else -> return 1000*5
                }
            }
        }
    }
}
