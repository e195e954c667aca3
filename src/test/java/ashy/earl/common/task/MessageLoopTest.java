/*
 * Checks MessageLoop and the background-task chain by posting tasks and watching which ran, in
 * what order and on which thread. Each task built by record appends its name to the shared list
 * ran and counts down a latch, and the tests assert on that list once await sees the latch reach
 * zero. Delayed posts need Robolectric's clock to move, so await and the first test idle the main
 * looper in small steps while real time passes. JUnit builds a fresh instance for each test, so
 * ran starts empty in each.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.message.BinaryArgTask;
import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.MonitoredTask;
import app.message.ObjectRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;
import app.message.PooledPair;
import ashy.earl.common.app.App;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageLoopTest {
    /**
     * Synchronized because tasks add to it from loop threads while the test thread reads it; names
     * appear in the order the tasks ran.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    /**
     * The name is added before the count drops, so once the latch reaches zero the name is already
     * in ran. Passing a latch nobody waits on makes a task that only records.
     */
    private CancelableTask record(String name, CountDownLatch done) {
        return new CancelableTask() {
            @Override
            public void run() {
                ran.add(name);
                done.countDown();
            }
        };
    }

    /** Robolectric's clock moves only when the main looper idles for a time; move it with real time. */
    private static boolean await(CountDownLatch done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each 10 ms idle moves Robolectric's clock by 10 ms, so a 200 ms delay needs about 20
        // rounds. The 5 ms real sleep gives the loop thread time to run what became due. The
        // result is false if millis of real time pass with the count still above zero.
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return done.getCount() == 0;
    }

    @Test
    public void workerResultComesBackOnMainLoop() throws InterruptedException {
        // Slot 0 gets the work's result (the thread it ran on), slot 1 the callback's second
        // value, and slot 2 the thread the callback ran on.
        Object[] got = new Object[3];
        ObjectRunner work = new ObjectRunner(MessageLoopTest.class, "work") {
            @Override
            public Object run(Object target, PooledEmptyArgs args) {
                return Thread.currentThread();
            }

            // The pooled-args overload casts and calls the typed one, so any args of another type
            // would throw ClassCastException.
            @Override
            public Object run(Object target, PoolableObject args) {
                return run(target, (PooledEmptyArgs) args);
            }
        };
        BinaryRunner callback = new BinaryRunner(MessageLoopTest.class, "done") {
            @Override
            public Object run(Object target, PoolableObject args) {
                got[0] = ((PooledPair) args).first;
                got[1] = ((PooledPair) args).second;
                got[2] = Thread.currentThread();
                return null;
            }
        };
        // wrap chains the callback after the work: the work runs on the background task, and its
        // result reaches the callback as the pair's first value.
        App.getBgTask().post(CallFactory.newObjectTask(work, this).wrap(new BinaryArgTask(callback, this)));
        long end = System.currentTimeMillis() + 5000;
        // Plain idle is enough because nothing here is delayed; the main looper only has to run
        // the callback once it is posted. The loop gives up after 5 s of real time.
        while (got[2] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), got[2]);
        // The worker's thread differs from the main thread, so the work did not run inline.
        assertNotSame(got[2], got[0]);
        assertEquals(null, got[1]);

        // The work's start hook runs before the work.
        List<String> order = new ArrayList<>();
        // run is called directly on the test thread, and the assertion right after it needs
        // onStart and then execute to have already run there.
        new ThreadTask(new MonitoredTask() {
            @Override
            public void onStart() {
                order.add("start");
            }

            @Override
            public Object execute() {
                order.add("work");
                return null;
            }
        }, null).run();
        assertEquals(List.of("start", "work"), order);
    }

    @Test
    public void delayedTaskRunsAfterLaterImmediateOne() throws InterruptedException {
        MessageLoop loop = MessageLoop.newNamed("t");
        CountDownLatch done = new CountDownLatch(3);
        loop.post(record("A", done));
        loop.postDelayed(record("B", done), 200);
        loop.post(record("C", done));
        assertTrue(await(done, 5000));
        // C comes before B because B's 200 ms delay holds it back behind C, even though C was
        // posted after it.
        assertEquals(List.of("A", "C", "B"), ran);
        loop.quit();
    }

    @Test
    public void cancelledTaskNeverRuns() throws InterruptedException {
        MessageLoop loop = MessageLoop.newNamed("c");
        CountDownLatch done = new CountDownLatch(1);
        // X gets its own latch that nobody waits on; if it ran, ran would hold X ahead of Y.
        CancelableTask cancelled = loop.postDelayed(record("X", new CountDownLatch(1)), 100);
        cancelled.cancel();
        // Y's 300 ms delay is longer than X's 100 ms, so when Y has run, X's due time has passed.
        loop.postDelayed(record("Y", done), 300);
        assertTrue(await(done, 5000));
        assertEquals(List.of("Y"), ran);
        loop.quit();

        // A task canceled while its loop takes it from the queue leaves the tasks posted meanwhile
        // in place.
        MessageLoop busy = MessageLoop.newNamed("r");
        // Holds the loop's thread so its lock state can be read below.
        Thread[] loopThread = new Thread[1];
        CountDownLatch started = new CountDownLatch(1);
        busy.post(new CancelableTask() {
            @Override
            public void run() {
                loopThread[0] = Thread.currentThread();
                started.countDown();
            }
        });
        assertTrue(await(started, 5000));
        CancelableTask taken = record("Z", new CountDownLatch(1));
        CountDownLatch other = new CountDownLatch(2);
        // Empties the node pool that the program's start filled, so a node that the loop recycles
        // is the next one handed out.
        for (int i = 0; i < 60; i++) {
            MessageLoop.TaskNode.obtain();
        }
        synchronized (taken) {
            busy.post(taken);
            // The loop has taken the node and waits for the task's lock held here.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                // Polls the loop thread's ThreadInfo until the lock it is blocked on has taken's
                // identity hash, and gives up after 5 s of real time.
                LockInfo lock = ManagementFactory.getThreadMXBean().getThreadInfo(loopThread[0].getId()).getLockInfo();
                if (lock != null && lock.getIdentityHashCode() == System.identityHashCode(taken)) {
                    break;
                }
                Thread.sleep(1);
            }
            // V and W are posted while the loop is blocked on Z's node. Cancelling Z afterwards
            // must still let both run, in order.
            busy.post(record("V", other));
            busy.post(record("W", other));
            taken.cancel();
        }
        assertTrue(await(other, 5000));
        // Y stays in ran from the first half, so this part adds only V and W, and Z never appears.
        assertEquals(List.of("Y", "V", "W"), ran);
        busy.quit();
    }

    @Test
    public void postAfterQuitDoesNotRun() throws InterruptedException {
        MessageLoop loop = MessageLoop.newNamed("q");
        CountDownLatch done = new CountDownLatch(1);
        // Quit comes first, so the later post must be dropped. The task has no delay, so 300 ms of
        // waiting is enough to tell.
        loop.quit();
        loop.post(record("late", done));
        assertFalse(await(done, 300));
        assertTrue(ran.isEmpty());
    }
}
