// Test helper: waits for a condition while running the main looper, whose clock Robolectric moves only when it idles.
package host

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Polls done() about every 5 ms of real time, advancing the main looper's clock 10 ms per pass so
 * delayed posts become due. It gives up after millis of real time (default 20000).
 */
fun await(millis: Long = 20000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    // Asked once more, so the result reflects the state at return: true if done() turned true even
    // during the last pass.
    return done()
}

/** Waits until nothing listens on 127.0.0.1:[port]: tests of two forks may both serve a fixed port. */
fun awaitPortFree(port: Int, millis: Long = 120000): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        try {
            // A bind that succeeds is closed again at once by use; only the loopback address is
            // tried.
            java.net.ServerSocket().use { it.bind(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port)) }
            return true
        } catch (e: java.net.BindException) {
            Thread.sleep(200)
        }
    }
    return false
}

/** Waits until this JVM's own server has the fixed [port] (a test JVM beside it runs the program too and may hold it first). */
fun awaitOwnServer(port: Int): Boolean = await(120000) {
    // Looks for the program's log line naming this port; a log entry with a null msg counts as no
    // match.
    org.robolectric.shadows.ShadowLog.getLogs().any { it.msg?.contains("server socket setup on port:$port") == true }
}

/** Waits until no UDP socket holds [port] (the Meituan POS discovery port a test JVM beside this one may hold). */
fun awaitUdpPortFree(port: Int, millis: Long = 120000): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        try {
            // Binds the port on all addresses and closes it; a SocketException (BindException
            // included) means another socket holds it.
            java.net.DatagramSocket(port).close()
            return true
        } catch (e: java.net.SocketException) {
            Thread.sleep(200)
        }
    }
    return false
}

/**
 * Keeps each lock referenced for the JVM's life, so nothing releases it before the JVM exits.
 */
private val heldLocks = HashMap<Int, java.nio.channels.FileLock>()

/** Holds a lock on [port] across test JVMs until this JVM ends (one test class a JVM): for a fixed port that must be bound at once. */
@Synchronized
fun lockPort(port: Int) {
    // A second lock on the same file from this JVM would throw OverlappingFileLockException, so a
    // port already locked here returns early.
    if (heldLocks.containsKey(port)) return
    val file = java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "test-port-$port.lock")
    val channel = java.nio.channels.FileChannel.open(file, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE)
    // lock() blocks until no other process holds the lock file, e.g. test-port-1883.lock in the
    // temp directory.
    heldLocks[port] = channel.lock()
}

/** The broadcasts sent so far: the program's threads broadcast while a test reads, so the list is copied until a copy succeeds. */
fun broadcasts(): List<android.content.Intent> = generateSequence {
    runCatching { shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).broadcastIntents.toList() }.getOrNull()
}.first()

/** Feeds [data] to the USB stand-in [device] again each second until [done]: a reader the attach broadcast restarts may drop what it had read. */
fun feedUntil(device: com.dorsazo.hardware.arduino.driver.StandInUsbSerial, data: ByteArray, done: () -> Boolean): Boolean {
    var last = 0L
    return await {
        // last starts at 0, so the first pass feeds at once. last moves only when feed returns
        // true, so a failed feed is tried again on the next pass rather than a second later.
        if (System.currentTimeMillis() - last > 1000 && device.feed(data)) last = System.currentTimeMillis()
        done()
    }
}
