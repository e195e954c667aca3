package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start, and no more: Robolectric creates MApplication from the manifest;
 * this keeps the main looper running for launch.seconds (default 10) and then returns.
 * Run: mvn -q test -Dtest=Launcher -Dlaunch.seconds=10 -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Robolectric's clock moves only when the main looper idles for a time: keep it with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
