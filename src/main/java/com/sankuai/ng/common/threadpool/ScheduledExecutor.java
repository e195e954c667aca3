/*
 * Fills in ScheduledExecutorService by throwing NotSupportedException from every method defined
 * here, so each subclass overrides only what it supports and the rest fail when called. Execute,
 * shutdown and isShutdown are not defined here, so every concrete subclass must supply them. Of
 * the subclasses shown, the computation and IO schedulers override the submit and schedule
 * methods, while the serial new-thread scheduler overrides only execute, so its submit and
 * schedule calls throw.
 */
package com.sankuai.ng.common.threadpool;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class ScheduledExecutor implements ScheduledExecutorService {
    /**
     * 获取具体线程处理器，其只对 {@link NewThreadWorker} 实现。
     */
    protected NewThreadWorker createWorker() {
        // Subclasses override this to pick the worker for each task; the base version throws, so
        // routing through it works only in subclasses that override it.
        throw new NotSupportedException("not support createWorker call");
    }

    /**
     * None of the subclasses shown override awaitTermination, isTerminated, shutdownNow or the
     * invoke methods, so these calls always throw for them.
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        throw new NotSupportedException("not support awaitTermination call");
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        throw new NotSupportedException("not support invokeAll call");
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        throw new NotSupportedException("not support invokeAny call");
    }

    public boolean isTerminated() {
        throw new NotSupportedException("not support isTerminated call");
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        throw new NotSupportedException("not support schedule call");
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        throw new NotSupportedException("not support scheduleAtFixedRate call");
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        throw new NotSupportedException("not support scheduleWithFixedDelay call");
    }

    public List<Runnable> shutdownNow() {
        throw new NotSupportedException("not support shutdownNow call");
    }

    public <T> Future<T> submit(Callable<T> task) {
        throw new NotSupportedException("not support submit call");
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        throw new NotSupportedException("not support invokeAll call");
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new NotSupportedException("not support invokeAny call");
    }

    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        throw new NotSupportedException("not support schedule call");
    }

    public <T> Future<T> submit(Runnable task, T result) {
        throw new NotSupportedException("not support submit call");
    }

    public Future<?> submit(Runnable task) {
        throw new NotSupportedException("not support submit call");
    }

    /**
     * Unchecked, so callers are not forced to catch it; because it is private, outside code can
     * catch it only as a RuntimeException.
     */
    private static class NotSupportedException extends RuntimeException {
        public NotSupportedException(String msg) {
            super(msg);
        }
    }
}
