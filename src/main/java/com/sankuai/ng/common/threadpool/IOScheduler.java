/*
 * Runs IO tasks on a pool that grows on demand and shrinks when workers sit idle. The pool sits in
 * a static slot shared by every instance, with the same install-or-discard construction and
 * shutdown-to-NONE rules as the computation scheduler. Each task call takes a worker from the idle
 * queue or creates one, then wraps the task so the worker goes back to that queue once the task
 * ends or throws. A released worker gets an expiry 30 seconds ahead, and a per-pool evictor thread
 * shuts down any worker still idle past it.
 */
package com.sankuai.ng.common.threadpool;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 提供一个用于 IO 任务的 {@link ScheduledExecutorService}。
 * 其线程池大小将根据需要进行增长和收缩。
 */
@SuppressWarnings("all")
class IOScheduler extends ScheduledExecutor {
    private static final String IO_THREAD_PREFIX = "NGIOThread-";

    /**
     * Sentinel pool with a null factory; shutting it down at class load also shuts down the
     * evictor service its constructor started.
     */
    private static final CachedThreadPool NONE = new CachedThreadPool(null);
    private static volatile AtomicReference<CachedThreadPool> pool;
    /**
     * Timer shared by all instances for scheduleAtFixedRate and scheduleWithFixedDelay; it only
     * triggers hand-offs, and the commands run on pool workers.
     */
    private static ScheduledExecutorService scheduledExecutor;

    static {
        NONE.shutdown();
        pool = new AtomicReference<CachedThreadPool>(NONE);
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    @SuppressWarnings("all")
    public IOScheduler(ThreadFactory threadFactory) {
        CachedThreadPool temp = new CachedThreadPool(threadFactory);
        if (!pool.compareAndSet(NONE, temp)) {
            temp.shutdown();
        }
    }

    @Override
    protected NewThreadWorker createWorker() {
        return pool.get().getWorker();
    }

    public IOScheduler(String threadPrefix) {
        CachedThreadPool temp = new CachedThreadPool(new NGThreadFactory(threadPrefix));
        if (!pool.compareAndSet(NONE, temp)) {
            temp.shutdown();
        }
    }

    public IOScheduler() {
        CachedThreadPool temp = new CachedThreadPool(new NGThreadFactory(IO_THREAD_PREFIX));
        if (!pool.compareAndSet(NONE, temp)) {
            temp.shutdown();
        }
    }

    public void execute(Runnable command) {
        NewThreadWorker worker = createWorker();
        // The wrapper ties the release to this worker, so a busy worker is not handed to another
        // call until its task ends.
        worker.execute(new ScheduledRunnable(worker, command));
    }

    @Override
    public boolean isShutdown() {
        return pool.get() == NONE;
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        NewThreadWorker worker = createWorker();
        // The worker stays out of the idle queue until the delayed task has run or is cancelled.
        return worker.schedule(new ScheduledRunnable(worker, command), delay, unit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command, long initialDelay, long period, TimeUnit unit) {
        // Each tick takes a worker and starts one run of the command, so a run longer than the
        // period lets the next tick start another run on a different worker at the same time,
        // whereas a plain ScheduledExecutorService never overlaps runs of one task.
        return scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                NewThreadWorker worker = createWorker();
                worker.execute(new ScheduledRunnable(worker, command));
            }
        }, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // The delay is counted from when this hand-off runnable returns, not from when the command
        // finishes on its worker.
        return scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                NewThreadWorker worker = createWorker();
                worker.execute(new ScheduledRunnable(worker, command));
            }
        }, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Only the caller whose compare-and-set wins shuts the pool down, so concurrent shutdown
        // calls stop it once.
        CachedThreadPool temp = pool.get();
        if (temp == NONE) {
            return;
        }
        //防止以外销毁，检查一下
        if (pool.compareAndSet(temp, NONE)) {
            temp.shutdown();
        }
    }

    public Future<?> submit(Runnable task) {
        NewThreadWorker worker = createWorker();
        return worker.submit(new ScheduledRunnable(worker, task));
    }

    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        NewThreadWorker worker = createWorker();
        return worker.schedule(new ScheduledCallback(worker, callable), delay, unit);
    }

    public <T> Future<T> submit(Callable<T> callable) {
        NewThreadWorker worker = createWorker();
        return worker.submit(new ScheduledCallback(worker, callable));
    }

    public <T> Future<T> submit(Runnable task, T result) {
        NewThreadWorker worker = createWorker();
        return worker.submit(new ScheduledRunnable(worker, task), result);
    }

    private static final class PoolWorker extends NewThreadWorker {
        /**
         * Back-reference used to return this worker to its pool's idle queue.
         */
        private CachedThreadPool pool;
        /**
         * Absolute System.nanoTime deadline, reset on each release; it stays 0 until the first
         * release.
         */
        private long expirationTime;

        PoolWorker(CachedThreadPool pool, ThreadFactory threadFactory) {
            super(threadFactory, true);
            this.pool = pool;
            this.expirationTime = 0L;
        }

        long getExpirationTime() {
            return expirationTime;
        }

        void release() {
            if (pool != null) {
                pool.release(this);
            }
        }

        /**
         * A task cancelled before it runs leaves the queue here (removeOnCancel), so its wrapper
         * never runs: the worker goes back to the idle queue instead.
         */
        @Override
        public boolean remove(Runnable task) {
            boolean removed = super.remove(task);
            if (removed) {
                release();
            }
            return removed;
        }

        void setExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
        }
    }

    private static final class ScheduledCallback<V> implements Callable<V> {
        private Callable<V> callback;
        private PoolWorker worker;

        public ScheduledCallback(NewThreadWorker worker, Callable<V> callback) {
            // The cast needs a worker from this scheduler's pools, and createWorker always
            // supplies one.
            this.worker = (PoolWorker) worker;
            this.callback = callback;
        }

        @Override
        public V call() throws Exception {
            // The finally block releases the worker even when the callable throws, so a failing
            // task does not keep its worker out of the idle queue.
            try {
                return callback == null ? null : callback.call();
            } finally {
                if (worker != null) {
                    worker.release();
                }
            }
        }
    }

    private static final class ScheduledRunnable implements Runnable {
        private Runnable runnable;
        private PoolWorker worker;

        public ScheduledRunnable(NewThreadWorker worker, Runnable runnable) {
            this.worker = (PoolWorker) worker;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                if (runnable != null) {
                    runnable.run();
                }
            } finally {
                if (worker != null) {
                    worker.release();
                }
            }
        }
    }

    private static final class CachedThreadPool {
        /**
         * Idle workers in release order; getWorker takes from the head, so the worker idle longest
         * is reused first.
         */
        private final ConcurrentLinkedQueue<PoolWorker> expiringWorkerQueue;
        /**
         * 所有绑定在本线程池上的 worker，用于 shutdown
         */
        private final ConcurrentLinkedQueue<PoolWorker> allWorkers;
        private final long keepAliveTime;
        private final ThreadFactory threadFactory;
        private final ScheduledExecutorService evictorService;
        private final Future<?> evictorTask;

        CachedThreadPool(ThreadFactory threadFactory) {
            // Thirty seconds in nanoseconds, used as the idle lifetime and also as the evictor's
            // initial delay and period.
            this.keepAliveTime = TimeUnit.SECONDS.toNanos(30L);
            this.expiringWorkerQueue = new ConcurrentLinkedQueue<PoolWorker>();
            this.allWorkers = new ConcurrentLinkedQueue<PoolWorker>();
            this.threadFactory = threadFactory;
            ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new NGThreadFactory("NGEvictorThread-", Thread.MIN_PRIORITY));
            ScheduledFuture<?> task = executorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    evictExpiredWorkers();
                }
            }, keepAliveTime, keepAliveTime, TimeUnit.NANOSECONDS);
            this.evictorService = executorService;
            this.evictorTask = task;
        }

        /**
         * Synchronized with getWorker and release, so a worker cannot be handed out while it is
         * being evicted. For example, a worker released just after an evictor pass expires 30
         * seconds later; that deadline can fall just after the next pass, so the worker may sit
         * idle for nearly 60 seconds before it is shut down.
         */
        private synchronized void evictExpiredWorkers() {
            if (!expiringWorkerQueue.isEmpty()) {
                long currTime = System.nanoTime();
                for (Iterator<PoolWorker> iterator = expiringWorkerQueue.iterator(); iterator.hasNext(); ) {
                    PoolWorker entry = iterator.next();
                    if (entry.getExpirationTime() <= currTime) {
                        iterator.remove();
                        allWorkers.remove(entry);
                        entry.shutdown(); //对于过期的 worker，调用 shutdown 进行关闭
                    }
                }
            }

        }

        public synchronized PoolWorker getWorker() {
            // Only the NONE sentinel has no factory, so after shutdown each call gets a new worker
            // that allWorkers does not track.
            if (threadFactory == null) {
                return new PoolWorker(this, NGThreadFactory.NONE);
            }
            // Loops again if poll finds the queue empty after the isEmpty check, and falls through
            // to create a worker once the queue is empty.
            while (!expiringWorkerQueue.isEmpty()) {
                PoolWorker worker = expiringWorkerQueue.poll();
                if (worker != null) {
                    return worker;
                }
            }
            PoolWorker worker = new PoolWorker(this, threadFactory);
            allWorkers.add(worker);
            return worker;
        }

        public synchronized void release(PoolWorker worker) {
            // The contains check stops a worker from being queued twice, which would let two
            // callers poll the same worker.
            if (worker != null && !expiringWorkerQueue.contains(worker)) {
                worker.setExpirationTime(System.nanoTime() + keepAliveTime);
                expiringWorkerQueue.offer(worker);
            }
        }

        /**
         * Cancels the evictor task and its service, then shuts down every tracked worker, busy or
         * idle.
         */
        public synchronized void shutdown() {
            if (evictorTask != null) {
                evictorTask.cancel(true);
            }
            if (evictorService != null) {
                evictorService.shutdownNow();
            }
            for (PoolWorker worker : allWorkers) {
                worker.shutdown();
            }
        }
    }
}
