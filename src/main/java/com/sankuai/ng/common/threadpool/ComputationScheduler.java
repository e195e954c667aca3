/*
 * Runs tasks on a fixed set of workers, one per available processor, kept in a static pool that
 * every instance shares. Each constructor builds a candidate pool and installs it only if the slot
 * still holds the NONE sentinel; otherwise it shuts the candidate down and the instance uses the
 * pool already there. Every execute, submit and schedule call takes the next worker in round-robin
 * order and forwards the task to it. Calling shutdown on any instance swaps NONE back in, which
 * makes isShutdown true for all instances until a later constructor installs a fresh pool.
 */
package com.sankuai.ng.common.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 提供一个用于计算任务的 {@link java.util.concurrent.ScheduledExecutorService}。
 * <p>
 * 默认大小由 {@code Runtime.getRuntime().availableProcessors()} 决定，这意味着存在 N 个活动线程。
 */
@SuppressWarnings("all")
class ComputationScheduler extends ScheduledExecutor {
    private static final int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    private static final String COMPUTATION_THREAD_PREFIX = "NGComputationThread-";

    /**
     * Sentinel meaning no pool: it has zero workers, so its shutdown loops over nothing and its
     * getWorker builds a new standalone worker on each call.
     */
    private static final FixedCoreThreadPool NONE = new FixedCoreThreadPool(null, 0);
    private static volatile AtomicReference<FixedCoreThreadPool> pool;

    static {
        NONE.shutdown();
        pool = new AtomicReference<FixedCoreThreadPool>(NONE);
    }

    /**
     * @param threadFactory 线程工厂
     */
    @SuppressWarnings("all")
    public ComputationScheduler(ThreadFactory threadFactory) {
        FixedCoreThreadPool temp = new FixedCoreThreadPool(threadFactory, MAX_THREADS);
        // Losing this race means a pool is already active, so the factory given here is never
        // used.
        if (!pool.compareAndSet(NONE, temp)) {
            temp.shutdown();
        }
    }

    @Override
    protected NewThreadWorker createWorker() {
        // After shutdown this does not fail; the NONE sentinel hands out a new worker on each
        // call.
        return pool.get().getWorker();
    }

    public ComputationScheduler(String threadPrefix) {
        FixedCoreThreadPool temp = new FixedCoreThreadPool(new NGThreadFactory(threadPrefix, Thread.MAX_PRIORITY), MAX_THREADS);
        if (!pool.compareAndSet(NONE, temp)) {
            temp.shutdown();
        }
    }

    public ComputationScheduler() {
        FixedCoreThreadPool temp = new FixedCoreThreadPool(new NGThreadFactory(COMPUTATION_THREAD_PREFIX, Thread.MAX_PRIORITY), MAX_THREADS);
        if (!pool.compareAndSet(NONE, temp)) {
            temp.shutdown();
        }
    }

    public void execute(Runnable command) {
        createWorker().execute(command);
    }

    @Override
    public boolean isShutdown() {
        return pool.get() == NONE;
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return createWorker().schedule(command, delay, unit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return createWorker().scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
            TimeUnit unit) {
        return createWorker().scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Only the caller whose compare-and-set wins stops the pool it read, so two concurrent
        // shutdown calls cannot stop it twice.
        FixedCoreThreadPool temp = pool.get();
        if (temp == NONE) {
            return;
        }
        //防止以外销毁，检查一下
        if (pool.compareAndSet(temp, NONE)) {
            temp.shutdown();
        }
    }

    public Future<?> submit(Runnable task) {
        return createWorker().submit(task);
    }

    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return createWorker().schedule(callable, delay, unit);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return createWorker().submit(task);
    }

    public <T> Future<T> submit(Runnable task, T result) {
        return createWorker().submit(task, result);
    }

    private static final class PoolWorker extends NewThreadWorker {
        PoolWorker(ThreadFactory threadFactory) {
            super(threadFactory, true);
        }
    }

    /**
     * 固定 CPU 数的线程池，轮询选择一个线程执行它的 {@code worker}
     * <p>
     * 不会对 worker 进行回收
     */
    private static final class FixedCoreThreadPool {
        private final int cores;
        private final PoolWorker[] poolWorkers;
        private int nextWorkerIndex;

        FixedCoreThreadPool(ThreadFactory threadFactory, int cores) {
            this.cores = cores;
            poolWorkers = new PoolWorker[cores];

            for (int i = 0; i < cores; i++) {
                poolWorkers[i] = new PoolWorker(threadFactory);
            }
        }

        public PoolWorker getWorker() {
            if (cores == 0) {
                return new PoolWorker(NGThreadFactory.NONE);
            }
            // Masking the sign bit keeps the index non-negative after the counter overflows: with
            // 4 cores, Integer.MAX_VALUE gives 3, the next increment wraps to Integer.MIN_VALUE,
            // and that masks to 0, which picks worker 0.
            return poolWorkers[(nextWorkerIndex++ & Integer.MAX_VALUE) % cores];
        }

        public void shutdown() {
            for (PoolWorker poolWorker : poolWorkers) {
                poolWorker.shutdown();
            }
        }
    }
}
