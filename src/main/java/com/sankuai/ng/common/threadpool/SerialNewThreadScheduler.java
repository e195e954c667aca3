/*
 * Runs submitted tasks one after another in submission order, on one worker that this instance
 * owns and creates on the first task. Execute queues a wrapper that runs the command and then, in
 * a finally block, starts the next queued wrapper. mActiveTask marks that such a chain is running,
 * so a new task starts the chain only when it is idle. Only execute is overridden, so submit and
 * schedule throw from the base class.
 */
package com.sankuai.ng.common.threadpool;

import java.util.ArrayDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

public class SerialNewThreadScheduler extends ScheduledExecutor {
    private static final String SERIAL_THREAD_PREFIX = "NGSerialNewThread-";

    private static final SingleThreadPool NONE = new SingleThreadPool(null);
    /**
     * Held per instance, unlike in the computation and IO schedulers; each constructor replaces
     * the NONE starting value with a pool of its own.
     */
    private AtomicReference<SingleThreadPool> pool = new AtomicReference<SingleThreadPool>(NONE);
    private final ArrayDeque<Runnable> mTasks;
    private Runnable mActiveTask;

    static {
        NONE.shutdown();
    }

    public SerialNewThreadScheduler() {
        mTasks = new ArrayDeque<Runnable>();
        mActiveTask = null;

        pool.set(new SingleThreadPool(new NGThreadFactory(SERIAL_THREAD_PREFIX)));
    }

    public SerialNewThreadScheduler(String threadPrefix) {
        mTasks = new ArrayDeque<Runnable>();
        mActiveTask = null;

        pool.set(new SingleThreadPool(new NGThreadFactory(threadPrefix)));
    }

    public SerialNewThreadScheduler(ThreadFactory threadFactory) {
        mTasks = new ArrayDeque<Runnable>();
        mActiveTask = null;

        pool.set(new SingleThreadPool(threadFactory));
    }

    @Override
    protected NewThreadWorker createWorker() {
        return pool.get().getWorker();
    }

    @Override
    public synchronized void execute(final Runnable command) {
        mTasks.offer(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });

        // Example: A is queued and started at once; B, queued while A runs, waits until A's
        // finally block calls scheduleNext. Once B ends, the poll returns null and clears
        // mActiveTask, so the next execute restarts the chain.
        if (mActiveTask == null) {
            scheduleNext();
        }
    }

    @Override
    public boolean isShutdown() {
        return pool.get() == NONE;
    }

    protected synchronized void scheduleNext() {
        // Synchronized with execute, so a task queued just as the last one finishes is either
        // polled here or sees mActiveTask null and starts the chain itself.
        if ((mActiveTask = mTasks.poll()) != null) {
            createWorker().execute(mActiveTask);
        }
    }

    @Override
    public void shutdown() {
        SingleThreadPool temp = pool.get();
        if (temp == NONE) {
            return;
        }
        if (pool.compareAndSet(temp, NONE)) {
            temp.shutdown();
        }
    }

    private static final class PoolWorker extends NewThreadWorker {
        PoolWorker(ThreadFactory threadFactory) {
            super(threadFactory, true);
        }
    }

    private static final class SingleThreadPool {
        private PoolWorker worker;
        private final ThreadFactory threadFactory;

        SingleThreadPool(ThreadFactory threadFactory) {
            this.threadFactory = threadFactory;
        }

        public PoolWorker getWorker() {
            // Only NONE lacks a factory, so after shutdown each call creates a new standalone
            // worker.
            if (threadFactory == null) {
                return new PoolWorker(NGThreadFactory.NONE);
            }
            if (worker == null) {
                worker = new PoolWorker(threadFactory);
            }
            return worker;
        }

        public void shutdown() {
            if (worker != null) {
                worker.shutdown();
            }
        }
    }
}
