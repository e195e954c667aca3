/*
 * Runs a MonitoredTask's work on another loop and hands the outcome back to the thread that
 * created it. The constructor captures the caller's MessageLoop. run calls onStart and execute on
 * the worker, keeps the result or thrown error, and posts a Delivery to the creating loop; deliver
 * then passes both to resultCallback and calls onFinish. Cancellation, checked under this task's
 * lock, decides whether the outcome goes to the callback or to the listener path.
 */
package ashy.earl.common.task;

import app.message.BinaryCall;
import app.message.MonitoredTask;
import app.message.UnaryCall;

public class ThreadTask extends CancelableTask {
    private final BinaryCall resultCallback;
    private final UnaryCall listener;

    /**
     * Loop of the constructing thread; results are delivered there.
     */
    private final MessageLoop currentLoop;
    private final MonitoredTask work;

    /**
     * Worker loop that ran the work. It is set only when the result is kept and cleared once the
     * listener is handed the result.
     */
    private MessageLoop loop;
    private Throwable error;
    private Object result;

    private CancelableTask deliveryTask;

    public ThreadTask(MonitoredTask work, BinaryCall resultCallback) {
        this.work = work;
        this.resultCallback = resultCallback;
        this.listener = null;
        this.currentLoop = MessageLoop.current();

        // A MessageLoop must exist on the constructing thread, or construction throws
        // IllegalAccessError.
        if (currentLoop == null) {
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
        }
    }

    @Override
    public void run() {
        // work线程调用
        if (isCanceled()) {
            return;
        }

        Object o = null;
        Throwable t = null;
        try {
            work.onStart();
            o = work.execute();
        } catch (Throwable th) {
            t = th;
            synchronized (this) {
                if (!isCanceled()) {
                    this.error = th;
                }
            }
        } finally {
            // Held so that a cancel cannot slip in between the canceled check and posting
            // Delivery.
            synchronized (this) {
                if (!isCanceled()) {
                    this.result = o;
                    this.error = t;
                    this.loop = MessageLoop.current();
                    if (resultCallback != null) {
                        deliveryTask = new Delivery();
                        currentLoop.post(deliveryTask);
                    }
                } else {
                    // 回传给监听者
                    if (listener != null) {
                        try {
                            listener.invoke(o);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        listener.onFinish();
                    }
                    if (resultCallback != null) {
                        resultCallback.onFinish();
                    }
                }
            }
        }
    }

    private void deliver() {
        boolean invoke = false;
        synchronized (this) {
            if (isCanceled()) {
                // Canceled after run kept the result: forward it to the listener on the worker
                // loop, once, by clearing loop.
                if (loop == null) {
                    return;
                }
                if (listener != null) {
                    listener.setArgument(result);
                    loop.post(listener.getTask());
                }
                loop = null;
            } else {
                resultCallback.setArguments(result, error);
                invoke = true;
            }
        }

        // The callback runs outside the lock, so a cancel from another thread is not blocked while
        // it executes.
        if (invoke) {
            resultCallback.run();
            resultCallback.onFinish();
        }
    }

    @Override
    protected void onCancelLocked() {
        super.onCancelLocked();
        // Nothing has been kept yet, or it was already forwarded.
        if (loop == null) {
            return;
        }
        if (listener != null) {
            listener.setArgument(result);
            loop.post(listener.getTask());
        }
        loop = null;
    }

    /** 在创建任务的线程的消息循环中回调结果 */
    private class Delivery extends CancelableTask {

        @Override
        public void run() {
            deliverFromTask(ThreadTask.this);
        }

        @Override
        public String toString() {
            return "callback:" + getResultCallback(ThreadTask.this);
        }
    }

    private static void deliverFromTask(ThreadTask task) {
        task.deliver();
    }

    private static BinaryCall getResultCallback(ThreadTask task) {
        return task.resultCallback;
    }

    @Override
    public String toString() {
        return work + " -> " + resultCallback;
    }

}
