/*
 * Factory methods that build a new scheduler on each call, with three overloads per kind: the
 * default thread prefix, a custom prefix, or a custom ThreadFactory. Computation and IO schedulers
 * each share one static pool per kind, so while a pool is active a new instance's prefix or
 * factory is dropped and the existing threads are used. Each serial new-thread scheduler owns its
 * worker and task queue, and a new-thread scheduler shuts itself down after its first task.
 */
package com.sankuai.ng.common.threadpool;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class Schedulers {

    private Schedulers() {
    }

    /**
     * 返回线程池中的线程数等于 N 的调度器实例。
     */
    public final static ScheduledExecutorService computation() {
        return new ComputationScheduler();
    }

    public final static ScheduledExecutorService io() {
        // Shares its pool with every other IO scheduler, so shutting down the returned instance
        // shuts it down for all of them.
        return new IOScheduler();
    }

    public final static ScheduledExecutorService newThread() {
        // Good for one task only, because the instance shuts itself down after its first execute
        // or submit.
        return new NewThreadScheduler();
    }

    /**
     * 返回一个线程池中的线程数等于 1 的调度器实例。每个 pending task 是按顺序开始的。新线程是懒加载的（在第一个 pending task 到来时创建）。
     */
    public final static ScheduledExecutorService serialNewThread() {
        return new SerialNewThreadScheduler();
    }

    public final static ScheduledExecutorService serialThread() {
        return new SerialScheduler();
    }

    public final static ScheduledExecutorService computation(String threadPrefix) {
        return new ComputationScheduler(threadPrefix);
    }

    public final static ScheduledExecutorService io(String threadPrefix) {
        return new IOScheduler(threadPrefix);
    }

    public final static ScheduledExecutorService newThread(String threadPrefix) {
        return new NewThreadScheduler(threadPrefix);
    }

    public final static ScheduledExecutorService serialNewThread(String threadPrefix) {
        return new SerialNewThreadScheduler(threadPrefix);
    }

    @Deprecated
    public final static ScheduledExecutorService serialThread(String threadPrefix) {
        return new SerialScheduler(threadPrefix);
    }

    public final static ScheduledExecutorService computation(ThreadFactory threadFactory) {
        return new ComputationScheduler(threadFactory);
    }

    public final static ScheduledExecutorService io(ThreadFactory threadFactory) {
        return new IOScheduler(threadFactory);
    }

    public final static ScheduledExecutorService newThread(ThreadFactory threadFactory) {
        return new NewThreadScheduler(threadFactory);
    }

    public final static ScheduledExecutorService serialNewThread(ThreadFactory threadFactory) {
        return new SerialNewThreadScheduler(threadFactory);
    }

    @Deprecated
    public final static ScheduledExecutorService serialThread(ThreadFactory threadFactory) {
        return new SerialScheduler(threadFactory);
    }
}
