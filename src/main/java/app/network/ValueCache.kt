/*
 * A loading flag, guarded by the lock, lets one caller at a time run the loader, and the loader
 * itself runs outside the lock. A null result is not stored, so the next get loads again. A loader
 * exception reaches only its own caller, after the flag is cleared and waiters are woken so one of
 * them can take over.
 */
package app.network

import java.io.IOException

/**
 * Holds one value. get() returns the value, or loads it on the calling thread when there is none;
 * callers that come while another thread loads wait for that load, up to their timeout, and get
 * null when it doesn't end in time.
 */
class ValueCache<T> {
    private val lock = Object()
    private var value: T? = null
    private var loading = false

    /** A value the source should hold is missing. */
    class MissingValueException : IOException("value is missing")

    fun get(timeoutMs: Long, loader: () -> T): T? {
        /**
         * The deadline bounds only the wait for another caller's load; the caller's own loader run
         * has no time limit.
         */
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                value?.let { return it }
                if (!loading) {
                    loading = true
                    break
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                // The wait may end early or spuriously; the loop then rechecks value and flag and
                // recomputes the time left.
                lock.wait(left)
            }
        }
        var loaded: T? = null
        try {
            loaded = loader()
            return loaded
        } finally {
            synchronized(lock) {
                loading = false
                // A non-null result overwrites any value that set() stored during the load.
                if (loaded != null) value = loaded
                lock.notifyAll()
            }
        }
    }

    fun getValue(): T? = synchronized(lock) { value }

    fun set(newValue: T?) {
        synchronized(lock) {
            value = newValue
            lock.notifyAll()
        }
    }

    fun clear() = set(null)
}
