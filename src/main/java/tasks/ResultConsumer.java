/*
 * One-method callback that Tasks calls with either a task's value or the Throwable it threw.
 */
package tasks;

/**
 * Takes a background task's result or error.
 */
public interface ResultConsumer {
    void accept(Object o);
}
