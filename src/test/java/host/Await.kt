// Test helper: waits for a condition while running the main looper, whose clock Robolectric moves only when it idles.
package host

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun await(millis: Long = 20000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    return done()
}
