/*
 * Delegates to one ExponentialBackoff per instance, set up once in the constructor, so each timer
 * keeps its own delay sequence.
 */
package app.util2;

import retry.ExponentialBackoff;

/**
 * Retry delay for the POS pollers: doubles from the initial delay up to the maximum on each
 * nextDelay(), back to the start after resetDelay(). Over retry.ExponentialBackoff.
 */
public class BackoffTimer {
    private final ExponentialBackoff backoff = new ExponentialBackoff();

    public BackoffTimer() {
        // Defaults: the first delay is 1,000 ms and the cap is 60,000 ms, one minute.
        this(1000L, 60 * 1000L);
    }

    public BackoffTimer(long initialDelay, long maxDelay) {
        backoff.setInitialDelay(initialDelay).setMaxDelay(maxDelay);
    }

    public long nextDelay() {
        return backoff.nextDelay();
    }

    public void resetDelay() {
        backoff.reset();
    }
}
