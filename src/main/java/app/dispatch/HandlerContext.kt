/*
 * Runs coroutine blocks on a Handler's looper. dispatch posts each block to the handler's queue,
 * and delays are scheduled as delayed posts on the same handler.
 */
package app.dispatch

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * The dispatcher over one Handler that MainDispatchers builds: blocks run on the handler's looper,
 * delays resume from it.
 */
@OptIn(InternalCoroutinesApi::class)
class HandlerContext(private val handler: Handler) : MainCoroutineDispatcher() {

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // resumeUndispatched resumes right on the looper thread, without posting a second time.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        // Cancelling the delay removes the pending runnable, so a cancelled coroutine is not
        // resumed.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
