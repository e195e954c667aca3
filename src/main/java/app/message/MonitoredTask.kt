/*
 * Runs a task body and, when a RunRecord is attached, times the run and folds it into process-wide
 * per-method statistics. A record is taken from a pool on the creating thread. begin marks the
 * running thread and start time, and finish stamps the end time and hands the record to
 * RunRegistry. RunRegistry adds the record to the stats for its method id and thread pair, then
 * returns it to the pool. describe renders callbacks as Owner.name for logging.
 */
package app.message

import android.os.SystemClock
import ashy.earl.common.task.Func2Task
import ashy.earl.common.task.ThreadTask
import java.lang.reflect.Field
import android.util.SparseArray
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.FunctionReference

abstract class MonitoredTask : LibraryTaskBase(), Function<Any?> {

    @JvmField
    protected var runRecord: RunRecord? = null

    open fun onStart() {}

    open fun onFinish() {}

    abstract fun execute(): Any?

    open fun wrap(call: BinaryCall?): ThreadTask {
        return ThreadTask(this, call)
    }

    open fun wrapWithArg(runner: BinaryRunner, arg: Any?): ThreadTask {
        return ThreadTask(this, BinaryArgTask(runner, arg))
    }

    open fun wrapFunction(callback: Function2<Any?, Any?, Any?>): ThreadTask {
        return ThreadTask(this, Func2Task(callback, null, null))
    }

    open fun getTask(): LibraryTaskBase {
        return this
    }

    /**
     * Delegates to getTask, so overriding getTask changes what toTask returns; the default is this
     * task.
     */
    fun toTask(): LibraryTaskBase = getTask()

    // Times the run when a record is attached and reports it once the run ends.
    final override fun run() {
        // Read once into a local so the same record is begun and finished even though the field is
        // cleared in finally.
        val record = runRecord
        record?.begin()
        try {
            execute()
        } catch (error: RuntimeException) {
            // RuntimeExceptions pass through unchanged; any other Throwable, including Errors, is
            // wrapped in RethrownException, so callers only ever see a RuntimeException.
            throw error
        } catch (error: Throwable) {
            throw RethrownException(error)
        } finally {
            // Runs even when execute throws, so failed runs are counted too. The field is cleared
            // because finish recycles the record into the pool, where obtain may hand it to
            // another task.
            if (record != null) {
                record.finish()
                runRecord = null
            }
        }
    }

    class RethrownException(cause: Throwable) : RuntimeException(cause)

    companion object {
        @JvmField
        protected var debugEnabled: Boolean = false
        private var ownerField: Field? = null
        private var ownerFieldFailed: Boolean = false

        /**
         * For a callable reference it reads the reflective owner field and returns e.g. "Foo.bar"
         * for a reference to bar in class Foo. If the field is unavailable, the value is not a
         * Class, or reading fails, it falls back to toString.
         */
        @JvmStatic
        fun describe(callback: Function<*>?): String {
            if (callback == null) {
                return "null"
            }
            if (callback is CallableReference) {
                val field = findOwnerField() ?: return callback.toString()
                return try {
                    val owner = field.get(callback) as Class<*>
                    owner.simpleName + "." + callback.name
                } catch (error: Throwable) {
                    callback.toString()
                }
            }
            return callback.toString()
        }

        @Synchronized
        private fun findOwnerField(): Field? {
            if (ownerFieldFailed) {
                return null
            }
            ownerField?.let { return it }
            return try {
                val field = CallableReference::class.java.getDeclaredField("owner")
                ownerField = field
                field.isAccessible = true
                ownerField
            } catch (error: Throwable) {
                ownerFieldFailed = true
                null
            }
        }
    }

    class RunStats(
        birth: Thread?,
        run: Thread?,
        methodName: String?,
        ownerClass: Class<*>?,
    ) {
        val birthThread: Thread? = birth
        val runThread: Thread? = run
        val methodName: String? = methodName
        val ownerClass: Class<*>? = ownerClass
        var count: Int = 0
        var totalRun: Long = 0
        var maxRun: Long = 0

        /**
         * Records with no start time are ignored, and a started record counts even without an end
         * time. Only positive durations add to the totals: start 1000 and end 1250 add 250 to
         * totalRun and raise maxRun to 250 if it was lower.
         */
        fun accumulate(record: RunRecord) {
            if (record.startTime <= 0) {
                return
            }
            count++
            if (record.endTime > 0) {
                val duration = record.endTime - record.startTime
                if (duration > 0) {
                    totalRun += duration
                    maxRun = maxOf(duration, maxRun)
                }
            }
        }

        override fun toString(): String {
            return "{count=$count, totalRun=$totalRun, maxRun=$maxRun, " +
                "birth=${threadName(birthThread)}, run=${threadName(runThread)}, " +
                "method='$methodName', class=${ownerClass!!.simpleName}}"
        }

        private fun threadName(thread: Thread?): String? {
            return thread?.name
        }
    }

    class RunRegistry private constructor() {
        private val stats = ArrayList<RunStats>()
        private val statsByMethod = SparseArray<StatsBucket>()

        /**
         * Finds or creates the bucket for the record's method id, starting with room for 4, then
         * finds or creates the entry for its thread pair. New entries go into both the bucket and
         * the flat stats list. The record is recycled after the lock is released, so callers must
         * not use it afterwards.
         */
        fun record(record: RunRecord?) {
            if (record == null) {
                return
            }
            synchronized(this) {
                val bucket = statsByMethod.get(record.methodId)
                val entry = if (bucket == null) {
                    val newBucket = StatsBucket(4)
                    statsByMethod.put(record.methodId, newBucket)
                    RunStats(record.startThread, record.runThread, record.methodName, record.ownerClass).also {
                        newBucket.add(it)
                        stats.add(it)
                    }
                } else {
                    bucket.find(record)
                        ?: RunStats(record.startThread, record.runThread, record.methodName, record.ownerClass).also {
                            bucket.add(it)
                            stats.add(it)
                        }
                }
                entry.accumulate(record)
            }
            record.recycle()
        }

        // Stats of one method id, one entry per birth/run thread pair.
        private class StatsBucket(private val capacity: Int) {
            private var entries: Array<RunStats?> = arrayOfNulls(capacity)
            private var size: Int = 0

            /**
             * The array grows by capacity when full: with capacity 4, the fifth add copies into an
             * array of 8 and the ninth into one of 12.
             */
            fun add(entry: RunStats) {
                if (size >= entries.size) {
                    val next = arrayOfNulls<RunStats?>(entries.size + capacity)
                    System.arraycopy(entries, 0, next, 0, entries.size)
                    entries = next
                }
                entries[size++] = entry
            }

            fun find(record: RunRecord): RunStats? {
                for (index in 0 until size) {
                    val entry = entries[index] ?: continue
                    if (entry.birthThread == record.startThread && entry.runThread == record.runThread) {
                        return entry
                    }
                }
                return null
            }
        }

        companion object {
            private val instance = RunRegistry()

            @JvmStatic
            fun getInstance(): RunRegistry {
                return instance
            }
        }
    }

    // Pooled record of one task run; at most 100 records are kept for reuse.
    class RunRecord {
        var methodId: Int = 0
        var methodName: String? = null
        var ownerClass: Class<*>? = null
        var startThread: Thread? = null
        var runThread: Thread? = null
        var startTime: Long = 0
        var endTime: Long = 0
        private var nextPooled: RunRecord? = null

        /**
         * Clears references so pooled records hold no threads or classes. When the pool is already
         * full, the record is left for garbage collection.
         */
        fun recycle() {
            methodId = -1
            methodName = null
            ownerClass = null
            startThread = null
            runThread = null
            synchronized(poolLock) {
                if (poolSize < 100) {
                    nextPooled = pool
                    pool = this
                    poolSize++
                }
            }
        }

        fun finish() {
            endTime = SystemClock.elapsedRealtime()
            RunRegistry.getInstance().record(this)
        }

        fun begin() {
            startTime = SystemClock.elapsedRealtime()
            runThread = Thread.currentThread()
        }

        companion object {
            private var pool: RunRecord? = null
            private var poolSize: Int = 0
            private val poolLock = Any()
            private val methodIds = HashMap<String, Int>()

            @JvmStatic
            fun obtain(methodId: Int, methodName: String?, ownerClass: Class<*>?): RunRecord {
                val record = synchronized(poolLock) {
                    val head = pool
                    if (head != null) {
                        pool = head.nextPooled
                        head.nextPooled = null
                        poolSize--
                    }
                    head
                } ?: RunRecord()
                record.startThread = Thread.currentThread()
                record.methodId = methodId
                record.methodName = methodName
                record.ownerClass = ownerClass
                return record
            }

            @JvmStatic
            fun obtainFrom(call: ReflectiveCall): RunRecord {
                return obtain(call.id, call.methodName, call.clazz)
            }

            @JvmStatic
            fun obtainFor(callback: Function<*>): RunRecord {
                val methodName: String?
                val ownerClass: Class<*>
                val key: String
                if (callback is FunctionReference) {
                    val function = callback
                    methodName = function.name
                    val signature = function.getSignature()
                    ownerClass = (function.getOwner() as ClassBasedDeclarationContainer).jClass
                    key = ownerClass.name + "." + signature
                } else {
                    ownerClass = callback.javaClass
                    methodName = ownerClass.simpleName
                    key = ownerClass.name
                }
                val methodId = synchronized(poolLock) {
                    methodIds.getOrPut(key) { ReflectiveCall.nextMethodId() }
                }
                return obtain(methodId, methodName, ownerClass)
            }
        }
    }
}
