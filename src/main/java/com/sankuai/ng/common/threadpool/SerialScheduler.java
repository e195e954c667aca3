/*
 * Queues submitted runnables per instance and runs them one at a time on a single worker that all
 * instances share through a static reference. Each task is wrapped so that, whether it returns or
 * throws, it calls scheduleNext, which polls the next task and hands it to the worker. execute
 * starts this chain only when no task is active. Constructors race to swap their pool in for the
 * shut-down NONE sentinel, and the losers discard theirs. shutdown swaps NONE back, after which
 * createWorker hands out workers built with NGThreadFactory.NONE.
 */
package com.sankuai.ng.common.threadpool;

import java.util.ArrayDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

/**
 * @Description: 串行（顺序）执行的线程
 */
class SerialScheduler extends ScheduledExecutor {

    /**
     * 线程名前缀
     */
    private static final String SERIAL_THREAD_PREFIX = "NGSerialThread-";

    /**
     * NONE线程池
     */
    private static final SingleThreadPool NONE = new SingleThreadPool(null);

    static {
        // NONE is shut down at class load so it can act as the "no pool" marker; isShutdown tests
        // identity against it.
        NONE.shutdown();
    }

    /**
     * 执行队列
     */
    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();

    /**
     * 线程池
     */
    private static volatile AtomicReference<SingleThreadPool> pool = new AtomicReference<>(NONE);

    /**
     * 正在执行的任务
     */
    private Runnable mActiveTask = null;

    /**
     * 默认线程池构造函数
     */
    public SerialScheduler() {
        SingleThreadPool singleThreadPool = new SingleThreadPool(new NGThreadFactory(SERIAL_THREAD_PREFIX));
        // Only the first constructor after startup or after shutdown installs its pool, and later
        // instances reuse it. The losing pool never created a worker, so its shutdown has nothing
        // to stop.
        boolean b = pool.compareAndSet(NONE, singleThreadPool);
        if (!b) {
            singleThreadPool.shutdown();
        }
    }

    /**
     * 自定义线程前缀线程池构造函数
     *
     * @param prefix
     */
    public SerialScheduler(String prefix) {
        SingleThreadPool singleThreadPool = new SingleThreadPool(new NGThreadFactory(prefix));
        boolean b = pool.compareAndSet(NONE, singleThreadPool);
        if (!b) {
            singleThreadPool.shutdown();
        }
    }

    /**
     * 自定义线程池构造函数
     *
     * @param threadFactory
     */
    public SerialScheduler(ThreadFactory threadFactory) {
        SingleThreadPool singleThreadPool = new SingleThreadPool(threadFactory);
        boolean b = pool.compareAndSet(NONE, singleThreadPool);
        if (!b) {
            singleThreadPool.shutdown();
        }
    }

    @Override
    protected NewThreadWorker createWorker() {
        return pool.get().getWorker();
    }

    /**
     * 添加任务
     *
     * @param runnable
     */
    @Override
    public synchronized void execute(final Runnable runnable) {
        mTasks.offer(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Running this in finally lets a throwing task still advance the queue instead
                    // of stalling it.
                    scheduleNext();
                }
            }
        });
        // If a task is already active, its wrapper will pull this one when it finishes.
        if (mActiveTask == null) {
            scheduleNext();
        }
    }

    @Override
    public boolean isShutdown() {
        return pool.get() == NONE;
    }

    /**
     * 执行下一条任务
     */
    protected synchronized void scheduleNext() {
        // An empty queue leaves mActiveTask null, so the next execute restarts the chain. This
        // runs on the worker thread, which is why it is synchronized with execute.
        if ((mActiveTask = mTasks.poll()) != null) {
            createWorker().execute(mActiveTask);
        }
    }

    /**
     * 关闭执行器
     */
    @Override
    public void shutdown() {
        SingleThreadPool opri = pool.get();
        if (opri == NONE) {
            return;
        }
        // The compare-and-set makes sure only one of several concurrent shutdown calls stops the
        // old pool.
        if (pool.compareAndSet(opri, NONE)) {
            opri.shutdown();
        }
    }

    private static final class SingleThreadPool {
        private final ThreadFactory threadFactory;
        private PoolWorker worker;

        SingleThreadPool(ThreadFactory threadFactory) {
            this.threadFactory = threadFactory;
        }

        /**
         * Creates the worker lazily and caches it. For NONE, whose factory is null, it builds a
         * new uncached worker on every call.
         */
        public PoolWorker getWorker() {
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

    private static final class PoolWorker extends NewThreadWorker {
        PoolWorker(ThreadFactory threadFactory) {
            super(threadFactory, true);
        }
    }
}
