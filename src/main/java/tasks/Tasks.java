/*
 * Runs a Callable on a shared cached thread pool and sends its outcome to exactly one of two
 * ResultConsumer callbacks, which run on that pool thread rather than on the caller's.
 */
package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs callables on background threads and hands the result to onResult, or the thrown error to
 * onError, on that thread.
 */
public final class Tasks {
    /**
     * A cached pool starts a thread whenever none is idle, so tasks don't queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Tasks() {
    }

    public static void execute(final Callable callable, final ResultConsumer onResult, final ResultConsumer onError) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = callable.call();
                } catch (Throwable t) {
                    // Catching Throwable sends Errors as well as Exceptions to onError, and the
                    // return keeps onResult from running.
                    onError.accept(t);
                    return;
                }
                // Kept outside the try, so an exception thrown by onResult never reaches onError.
                onResult.accept(result);
            }
        });
    }
}
