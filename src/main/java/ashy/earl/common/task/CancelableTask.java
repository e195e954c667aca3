/*
 * A task that can be canceled once and remembers the MessageLoop node it is queued in. cancel sets
 * the flag and runs onCancelLocked under the task's lock, then unlinks that node from its loop and
 * calls onCancel outside the lock.
 */
package ashy.earl.common.task;

public abstract class CancelableTask {
    private boolean mCanceled;
    private MessageLoop.TaskNode mLoopItem;

    public abstract void run();

    public final void cancel() {
        MessageLoop.TaskNode holder = null;
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mCanceled = true;
            holder = mLoopItem;
            mLoopItem = null;
            onCancelLocked();
        }
        if (holder != null) {
            MessageLoop loop = holder.loop;
            if (loop != null) {
                loop.removeItem(holder);
            }
        }
        onCancel();
    }

    protected void onCancelLocked() {
    }

    protected void onCancel() {
    }

    public final synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Called when the task is queued. It refuses a canceled task, so a cancel racing with a post
     * either blocks the post or later finds the node to remove.
     */
    final synchronized boolean putInQueue(MessageLoop.TaskNode loopItem) {
        if (isCanceled()) {
            return false;
        }
        mLoopItem = loopItem;
        return true;
    }
}
