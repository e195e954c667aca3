/*
 * A scheduler that is itself a single worker: each execute or submit hands the task to the worker
 * and then shuts the worker down in a finally block, even if the hand-off throws. An instance is
 * therefore good for one task, and Schedulers.newThread builds a new instance on each call.
 */
package com.sankuai.ng.common.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 提供一个 {@link java.util.concurrent.ScheduledExecutorService}，它为每个新的 worker 创建一个新线程。
 * <p>
 * 在这种情况下，每个内部 worker 都会创建一个新线程，当执行 {@link #shutdown} 之前每个 worker 只能执行一个 {@link #execute}。
 */
@SuppressWarnings("all")
class NewThreadScheduler extends NewThreadWorker {
    private static final String NEW_THREAD_PREFIX = "NGNewThread-";

    public NewThreadScheduler(String threadPrefix) {
        super(new NGThreadFactory(threadPrefix), true);
    }

    public NewThreadScheduler(ThreadFactory threadFactory) {
        super(threadFactory, true);
    }

    public NewThreadScheduler() {
        super(new NGThreadFactory(NEW_THREAD_PREFIX), true);
    }

    public void execute(Runnable command) {
        try {
            super.execute(command);
        } finally {
            shutdown();
        }
    }

    public Future<?> submit(Runnable task) {
        try {
            return super.submit(task);
        } finally {
            shutdown();
        }
    }

    public <T> Future<T> submit(Callable<T> task) {
        try {
            return super.submit(task);
        } finally {
            shutdown();
        }
    }
}
