// A hardware message handed to a worker thread runs on that thread, through the one worker
// framework (MessageQueue, MessageLoop) of app.hardware.arduino.message.
package app.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.hardware.arduino.message.HardwareMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialWriteThreadTest {

    @Test
    public void messageRunsOnWorkerThread() throws InterruptedException {
        SerialWriteThread worker = new SerialWriteThread();
        worker.start();
        // The latch lets the test thread wait for the message, and the one-slot array carries the
        // thread name out of the anonymous class.
        CountDownLatch done = new CountDownLatch(1);
        String[] ranOn = new String[1];
        // Hands the message to the worker that is already started; execute then runs on the
        // worker's thread, not on the caller's.
        worker.setListener(new HardwareMessage() {
            @Override
            public void execute() {
                ranOn[0] = Thread.currentThread().getName();
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The worker's own thread name, which shows that execute did not run on the test thread.
        assertEquals("real-serial-write-thread", ranOn[0]);
        worker.interrupt();
    }
}
