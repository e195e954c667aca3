// Test: Schedulers.serialNewThread() runs submitted tasks one after another in FIFO order; Schedulers.io()
// takes back the worker of a delayed runnable or callable cancelled before it runs.
package com.sankuai.ng.common.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SchedulersTest {
    @Test
    public void serialNewThreadKeepsOrder() throws Exception {
        ScheduledExecutorService serial = Schedulers.serialNewThread("T-");
        // Copy-on-write list, since the worker thread adds to it while the test thread reads it.
        final List<Integer> order = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(3);
        for (final int i : new int[] {1, 2, 3}) {
            serial.execute(() -> {
                try {
                    // Task 1 sleeps 100 ms, so if tasks ran side by side, 2 and 3 would land
                    // first; the order 1, 2, 3 shows they ran one after another.
                    Thread.sleep(i == 1 ? 100 : 0);
                } catch (InterruptedException ignored) {
                }
                order.add(i);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3), order);
        serial.shutdown();
    }

    @Test
    public void ioReusesWorkerOfCancelledDelayedTask() throws Exception {
        final List<Thread> made = new CopyOnWriteArrayList<>();
        // The factory records each thread it makes, to count the workers the pool creates.
        ScheduledExecutorService io = Schedulers.io(r -> {
            Thread t = new Thread(r);
            made.add(t);
            return t;
        });
        // A runnable and a callable, each set an hour out and cancelled without interrupting,
        // before anything runs.
        io.schedule(() -> { }, 1, TimeUnit.HOURS).cancel(false);
        io.schedule(() -> 1, 1, TimeUnit.HOURS).cancel(false);
        final CountDownLatch ran = new CountDownLatch(1);
        // Counts down on whichever worker runs it; the latch confirms it ran within 5 seconds.
        io.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // One worker (one thread) served all three.
        assertEquals(1, made.size());
        io.shutdown();
    }
}
