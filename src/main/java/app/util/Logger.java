/*
 * Routes log calls through one global LogSink. Each level's helpers fold into a single core method
 * for that level. The core method drops the call when no sink is set, runs String.format only when
 * arguments are given, and hands tag, throwable and message to the sink. CompositeLogSink fans
 * each call out to several sinks, and LogcatSink forwards to android.util.Log. FileLogger turns
 * each call into a pooled LogRecord, posts it to a file task loop and writes it into a fixed-size
 * ring file. isLoggable lets callers skip building messages when nothing would receive them.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.message.CallFactory;
import app.message.PoolableObject;
import app.message.PooledValue;
import app.message.UnaryRunner;

import ashy.earl.common.app.App;
import ashy.earl.common.task.MessageLoop;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

/**
 * The log facade class.
 *
 * All log goes to a {@link LogSink} instance, this is a global instance.
 *
 * Until it is set, all the log is discarded.
 */
public abstract class Logger {
    /**
     * Tags that isLoggable reports as not loggable; null means every tag passes.
     */
    private static String[] disabledTags;
    /**
     * The one receiver for all levels; null until setSink is called, and every call made before
     * then is dropped.
     */
    private static LogSink sink;

    public static void debug(String tag, String format) {
        debugCore(tag, null, format, (Object[]) null);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        debugCore(tag, null, format, args);
    }

    public static void debugThrowable(String tag, Throwable t, String format) {
        debugCore(tag, t, format, (Object[]) null);
    }

    /**
     * Reads the sink once into a local, so a concurrent setSink cannot null it between the check
     * and the call. A null args array marks a plain message that is passed through untouched, so a
     * '%' in it is never parsed. With args, for example format "%d of %d" and args 3, 7, the sink
     * receives "3 of 7".
     */
    public static void debugCore(String tag, Throwable t, String format, Object... args) {
        LogSink current = sink;
        if (current == null) {
            return;
        }

        String msg = args != null ? String.format(Locale.CHINA, format, args) : format;
        current.debug(tag, t, msg);
    }

    public static void error(String tag, String format) {
        errorCore(tag, null, format, (Object[]) null);
    }

    public static void errorFormat(String tag, String format, Object... args) {
        errorCore(tag, null, format, args);
    }

    public static void errorThrowable(String tag, Throwable t, String format) {
        errorCore(tag, t, format, (Object[]) null);
    }

    /**
     * Same shape as debugCore: one read of the sink, optional formatting, then delivery to the
     * sink's error method.
     */
    public static void errorCore(String tag, Throwable t, String format, Object... args) {
        LogSink current = sink;
        if (current == null) {
            return;
        }

        String msg = args != null ? String.format(Locale.CHINA, format, args) : format;
        current.error(tag, t, msg);
    }

    public static LogSink getSink() {
        return sink;
    }

    public static void info(String tag, String format) {
        infoCore(tag, null, format, (Object[]) null);
    }

    public static void infoFormat(String tag, String format, Object... args) {
        infoCore(tag, null, format, args);
    }

    public static void infoThrowable(String tag, Throwable t, String format) {
        infoCore(tag, t, format, (Object[]) null);
    }

    public static void infoCore(String tag, Throwable t, String format, Object... args) {
        LogSink current = sink;
        if (current == null) {
            return;
        }

        String msg = args != null ? String.format(Locale.CHINA, format, args) : format;
        current.info(tag, t, msg);
    }

    /**
     * Check the specified tag is loggable.
     *
     * @param tag the tag will be used when print log.
     * @param level the log level, see {@link Log#VERBOSE} .
     * @return true if loggable.
     */
    public static boolean isLoggable(String tag, int level) {
        // The level argument plays no part in the answer; only the presence of a sink and the
        // disabled tag list decide it.
        if (sink == null) {
            return false;
        }

        // all's enabled by default
        if (disabledTags == null) {
            return true;
        }

        // Exact, case-sensitive match of the tag against each disabled entry.
        for (String disabledTag : disabledTags) {
            if (tag.equals(disabledTag)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Set the global {@link LogSink}.
     *
     * @param logSink the new {@link LogSink}.
     */
    public static void setSink(LogSink logSink) {
        // Plain assignment; because each core method reads the field once per call, every call
        // goes wholly to either the old or the new sink.
        sink = logSink;
    }

    public static void verbose(String tag, String format) {
        verboseCore(tag, null, format, (Object[]) null);
    }

    public static void verboseThrowable(String tag, Throwable t, String format) {
        verboseCore(tag, t, format, (Object[]) null);
    }

    public static void verboseCore(String tag, Throwable t, String format, Object... args) {
        LogSink current = sink;
        if (current == null) {
            return;
        }

        String msg = args != null ? String.format(Locale.CHINA, format, args) : format;
        current.verbose(tag, t, msg);
    }

    public static void warn(String tag, String format) {
        warnCore(tag, null, format, (Object[]) null);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        warnCore(tag, null, format, args);
    }

    public static void warnThrowable(String tag, Throwable t, String format) {
        warnCore(tag, t, format, (Object[]) null);
    }

    public static void warnCore(String tag, Throwable t, String format, Object... args) {
        LogSink current = sink;
        if (current == null) {
            return;
        }

        String msg = args != null ? String.format(Locale.CHINA, format, args) : format;
        current.warn(tag, t, msg);
    }

    public static void d(String tag, Throwable t, String msg) {
        debugThrowable(tag, t, msg);
    }

    public static void debug(String tag, Throwable t, String msg) {
        debugThrowable(tag, t, msg);
    }

    /**
     * The supplier runs only when a sink is set, so a costly message is never built for a dropped
     * call; its result is treated as plain text, not as a format.
     */
    public static void debugThrowable(String tag, Throwable t, Function0<String> msg) {
        if (sink != null) debugThrowable(tag, t, msg.invoke());
    }

    public static void e(String tag, Throwable t, String msg) {
        errorThrowable(tag, t, msg);
    }

    public static void error(String tag, Throwable t, String msg) {
        errorThrowable(tag, t, msg);
    }

    public static void error(String tag, Function0<String> msg) {
        if (sink != null) error(tag, msg.invoke());
    }

    public static void w(String tag, Throwable t, String msg) {
        warnThrowable(tag, t, msg);
    }

    public static void v(String tag, Throwable t, String msg) {
        verboseThrowable(tag, t, msg);
    }

    /**
     * Forwards each call to the wrapped sinks in the order they were passed; an exception from one
     * sink skips the ones after it.
     */
    public static class CompositeLogSink implements LogSink {
        private LogSink[] sinks;

        public CompositeLogSink(LogSink... sink) {
            sinks = sink;
        }

        @Override
        public void verbose(String tag, Throwable t, String msg) {
            for (LogSink l : sinks) {
                l.verbose(tag, t, msg);
            }
        }

        @Override
        public void error(String tag, Throwable t, String msg) {
            for (LogSink l : sinks) {
                l.error(tag, t, msg);
            }
        }

        @Override
        public void warn(String tag, Throwable t, String msg) {
            for (LogSink l : sinks) {
                l.warn(tag, t, msg);
            }
        }

        @Override
        public void info(String tag, Throwable t, String msg) {
            for (LogSink l : sinks) {
                l.info(tag, t, msg);
            }
        }

        @Override
        public void debug(String tag, Throwable t, String msg) {
            for (LogSink l : sinks) {
                l.debug(tag, t, msg);
            }
        }
    }

    /**
     * A log sink is receiver of formatted log.
     *
     */
    public interface LogSink {
        void verbose(String tag, Throwable t, String msg);

        void error(String tag, Throwable t, String msg);

        void warn(String tag, Throwable t, String msg);

        void info(String tag, Throwable t, String msg);

        void debug(String tag, Throwable t, String msg);
    }

    /**
     * Wrapped {@link android.util.Log} calls.
     *
     */
    public static class LogcatSink implements LogSink {
        @Override
        public void verbose(String tag, Throwable t, String msg) {
            // Android's Log takes the message before the throwable; a null throwable adds no stack
            // trace.
            Log.v(tag, msg, t);
        }

        @Override
        public void error(String tag, Throwable t, String msg) {
            Log.e(tag, msg, t);
        }

        @Override
        public void warn(String tag, Throwable t, String msg) {
            Log.w(tag, msg, t);
        }

        @Override
        public void info(String tag, Throwable t, String msg) {
            Log.i(tag, msg, t);
        }

        @Override
        public void debug(String tag, Throwable t, String msg) {
            Log.d(tag, msg, t);
        }
    }

    /**
     * A file log {@link LogSink}. Writes log into a size-limited ring file in the app's files
     * directory; the first line of the file holds the current write position.
     *
     */
    public static class FileLogger implements LogSink {

        /**
         * Static bridge run on the file task loop: it receives the FileLogger as target, unwraps
         * the LogRecord from PooledValue.value and hands it to writeRecord.
         */
        private static final UnaryRunner writeTask = new UnaryRunner(FileLogger.class, "didWriteLog") {
            @Override
            public Object run(Object target, PoolableObject param) {
                return dispatch((FileLogger) target, (PooledValue) param);
            }

            public Void dispatch(FileLogger target, PooledValue record) {
                FileLogger.dispatchWrite(target, (LogRecord) record.value);
                return null;
            }
        };

        /**
         * Written after every record but not counted in writePos, so the next record overwrites
         * it; it marks where the newest data ends in the ring, and it can reach past maxSize when
         * a record ends near the limit.
         */
        private static final byte[] endMarker;
        /**
         * Process id copied into every record; static, and set again by each constructor.
         */
        private static int pid;

        /**
         * Opened lazily on the first write; this handle, writePos and calendar are only touched
         * from writeRecord and formatRecord, which run on the file task loop.
         */
        private RandomAccessFile file;

        private File logFile;
        /**
         * Offset where the next record starts, mirrored in the 7-byte decimal header at offset 0;
         * record data lives between offset 7 and maxSize.
         */
        private long writePos;
        private final int maxSize;
        private Calendar calendar;
        private MessageLoop taskExecutor;

        public FileLogger(int maxSize) {
            this(maxSize, getLogFile(null));
        }

        static void dispatchWrite(FileLogger self, LogRecord record) {
            self.writeRecord(record);
        }

        /**
         * Runs on the file task loop for each posted record and recycles it on both exits,
         * including when the file cannot be opened, so a record must not be used after it has been
         * posted.
         */
        private void writeRecord(LogRecord record) {
            // open it lazily
            if (file == null) {
                try {
                    file = new RandomAccessFile(logFile, "rw");
                } catch (IOException e) {
                    record.recycle();
                    return;
                }
                // init write pos
                writePos = readPosition();
                // A header of 0 (unreadable or missing) or one pointing past maxSize cannot be
                // trusted, so the header is rewritten as 7 and writing restarts right after it.
                if (writePos <= 0 || writePos > maxSize) {
                    writePosition(7); // header is "000007\n"
                    try {
                        file.writeChar('\n');
                        writePos = 7;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            byte[] msgBuf = formatRecord(record).getBytes();

            // A position at or past the end wraps straight back to the first byte after the
            // header.
            if (writePos >= maxSize) {
                writePos = 7;
                try {
                    file.seek(7);
                } catch (IOException e) {
                }
            }

            // A record that would run past maxSize is split. For example, with maxSize 1000,
            // writePos 990 and a 25-byte record, n1 is 10: bytes 0-9 land at 990-999 and the other
            // 15 at 7-21. The end marker follows at 22 and the header becomes 22.
            if (writePos + msgBuf.length > maxSize) {
                int n1 = (int) (maxSize - writePos);
                try {
                    file.seek(writePos);
                    file.write(msgBuf, 0, n1);
                    file.seek(7);
                    file.write(msgBuf, n1, msgBuf.length - n1);
                    file.write(endMarker);
                    writePosition(7 + msgBuf.length - n1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    file.seek(writePos);
                    file.write(msgBuf);
                    file.write(endMarker);
                    writePosition(writePos + msgBuf.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            record.recycle();
        }

        /**
         * Builds one line: a leading "- ", then local date and time to the millisecond, then the
         * level letter. Next come pid and thread id, each left-aligned in four columns, then "tag:
         * message", with the stack trace on the following lines when a throwable is attached. It
         * uses the shared calendar, so it is only valid on the writing loop.
         */
        private String formatRecord(LogRecord record) {
            calendar.setTimeInMillis(record.timeMillis);
            return String
                    .format(Locale.CHINA, "- %04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s\n",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DATE),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND),
                            calendar.get(Calendar.MILLISECOND),
                            LogRecord.levelName(record.level),
                            record.pid,
                            record.threadId,
                            record.tag,
                            record.message,
                            record.throwable == null
                                    ? ""
                                    : "\n" + Log.getStackTraceString(record.throwable));
        }

        /**
         * Captures thread id and time on the calling thread, because the write happens later on
         * the file task loop; the record comes from the pool and travels with the posted task.
         */
        private void enqueue(String tag, Throwable t, String msg, int level) {
            LogRecord r = LogRecord.obtain();
            r.throwable = t;
            r.level = level;
            r.message = msg;
            r.tag = tag;
            r.pid = pid;
            r.threadId = Thread.currentThread().getId();
            r.timeMillis = System.currentTimeMillis();

            taskExecutor.post(CallFactory.newUnaryTask(writeTask, this, r).toTask());
        }

        public static File getLogFile(String pkg) {
            String proc = CommonUtils.getProcessName().replaceAll(":", "@");
            Context context = App.requireContext();
            return TextUtils.isEmpty(pkg)
                    ? new File(context.getFilesDir(), "/log_" + proc + ".txt")
                    : new File(context.getFilesDir(), "/log_" + pkg + "_" + proc + ".txt");
        }

        /**
         * Parses the first line as the position; an I/O error, a missing line or non-numeric text
         * all give 0, which writeRecord treats as no valid header.
         */
        private long readPosition() {
            long pos = 0;
            try {
                file.seek(0);
                String str = file.readLine();
                pos = Long.valueOf(str);
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            }
            return pos;
        }

        /**
         * Updates the field first, then rewrites the header as six zero-padded digits plus a
         * newline, e.g. 22 becomes "000022\n"; a failed header write still leaves the field
         * updated.
         */
        private void writePosition(long pos) {
            writePos = pos;
            try {
                file.seek(0);
                String str = String.format(Locale.CHINA, "%06d\n", pos);
                file.write(str.getBytes());
            } catch (IOException e) {
            }
        }

        @Override
        public void verbose(String tag, Throwable t, String msg) {
            enqueue(tag, t, msg, Log.VERBOSE);
        }

        @Override
        public void error(String tag, Throwable t, String msg) {
            enqueue(tag, t, msg, Log.ERROR);
        }

        @Override
        public void warn(String tag, Throwable t, String msg) {
            enqueue(tag, t, msg, Log.WARN);
        }

        @Override
        public void info(String tag, Throwable t, String msg) {
            enqueue(tag, t, msg, Log.INFO);
        }

        @Override
        public void debug(String tag, Throwable t, String msg) {
            enqueue(tag, t, msg, Log.DEBUG);
        }

        public FileLogger(int maxSize, File logFile) {
            super();
            this.maxSize = maxSize;
            this.logFile = logFile;

            // All writes for this logger are serialized on the app's file task loop.
            taskExecutor = App.getFileTask();
            calendar = Calendar.getInstance();
            pid = android.os.Process.myPid();
        }

        static {
            endMarker = "End of log\n\n\n\n\n\n".getBytes();
        }

        /**
         * Pooled carrier for one log call between the calling thread and the file task loop;
         * obtain and recycle keep a free list linked through nextFree, guarded by poolLock.
         */
        public static class LogRecord {

            private static final int MAX_POOL_SIZE = 50;

            private static LogRecord pool;
            private static int poolSize;

            private static final Object poolLock = new Object();

            public String message;
            public String tag;
            public int level;
            public long pid;
            public long threadId;
            public long timeMillis;
            public Throwable throwable;
            private LogRecord nextFree;

            /**
             * Clears references so a pooled record holds no message, tag or throwable.
             */
            private void reset() {
                level = 0;
                tag = null;
                message = null;
                throwable = null;
                timeMillis = 0;
                threadId = 0;
                pid = 0;
            }

            /**
             * Maps android.util.Log levels to one letter; any other value gives "?".
             */
            public static String levelName(int level) {
                switch (level) {
                    case Log.VERBOSE:
                        return "V";
                    case Log.ERROR:
                        return "E";
                    case Log.WARN:
                        return "W";
                    case Log.INFO:
                        return "I";
                    case Log.DEBUG:
                        return "D";
                }
                return "?";
            }

            /**
             * Pops the head of the free list, or allocates a new record when the list is empty.
             */
            public static LogRecord obtain() {
                LogRecord r;
                synchronized (poolLock) {
                    r = pool;
                    if (r != null) {
                        pool = r.nextFree;
                        r.nextFree = null;
                        poolSize--;
                    } else {
                        r = new LogRecord();
                    }
                }

                return r;
            }

            /**
             * Resets outside the lock, then pushes onto the free list; once MAX_POOL_SIZE records
             * are pooled, extra ones are left for garbage collection.
             */
            public void recycle() {
                reset();
                synchronized (poolLock) {
                    if (poolSize < MAX_POOL_SIZE) {
                        nextFree = pool;
                        pool = this;
                        poolSize++;
                    }
                }
            }
        }
    }
}
