/*
 * Computes retry delays that start at initialDelay and grow by a factor of multiplier on each
 * call, with optional random spread, and caps each delay at maxDelay. Callers chain the setters,
 * call nextDelay() once per attempt, and call reset() to start over.
 */
package retry;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Exponential backoff: each call to nextDelay() multiplies the delay,
 * with optional jitter, up to a maximum.
 */
public class ExponentialBackoff {

    private long initialDelay = 100L;
    private long maxDelay = 10 * 1000;
    private int multiplier = 2;
    private double jitter;

    private int attempts;

    public long nextDelay() {
        // The post-increment makes the first call use the power 0; BigInteger keeps the power
        // exact for large attempt counts. With the defaults the sequence is 100, 200, 400 and so
        // on up to 6400, after which 12800 is capped to 10000.
        BigInteger delay = BigInteger.valueOf(initialDelay)
                .multiply(BigInteger.valueOf(multiplier).pow(attempts++));

        if (jitter != 0) {
            double random = Math.random();
            // Example: random 0.37, jitter 0.5 and delay 400 give 74; floor(3.7) is 3, which is
            // odd, so the delay becomes 474.
            BigInteger halfRand = BigDecimal.valueOf(random)
                    .multiply(BigDecimal.valueOf(jitter))
                    .multiply(new BigDecimal(delay))
                    .toBigInteger();

            // positive or negative determined by even/oddness of the first digit of the same random value
            if ((1 & (int) Math.floor(random * 10)) == 0) {
                delay = delay.subtract(halfRand);
            } else {
                delay = delay.add(halfRand);
            }
        }

        // limit to the maximum delay
        return delay.min(BigInteger.valueOf(maxDelay)).longValue();
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Resets the attempt counter.
     */
    public void reset() {
        this.attempts = 0;
    }

    public ExponentialBackoff setJitter(double jitter) {
        this.jitter = jitter;
        return this;
    }

    /**
     * Sets the upper limit for a single delay.
     */
    public ExponentialBackoff setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
        return this;
    }

    /**
     * Sets the first delay.
     */
    public ExponentialBackoff setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
        return this;
    }
}
