/*
 * Times nested named stages using one shared stack of records that are matched by tag alone.
 * traceStart pushes a record stamped with the current time. traceEnd unwinds the stack down to
 * each requested tag, stamps every popped record with one end time, logs its cost through the
 * logger set by init, and returns the records. Both methods are synchronized on the single
 * instance, so every caller shares the same stack and nesting order.
 */
package com.sankuai.ng.commonutils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Stack;

/**
 * 健康体检的诊断问题定位工具，
 * 在 traceStart 的时候可以记录一个上下文，在 traceEnd 的时候，可以记录结束上下文，
 * 在 traceEnd 中可以统计当前链路的耗时。
 */
public class DemoHealthyDiagnosticTracer {

    private static final DemoHealthyDiagnosticTracer INSTANCE = new DemoHealthyDiagnosticTracer();

    /**
     * The top of the stack is the stage started most recently. A tag appears at most once, because
     * traceStart removes an existing record with that tag before pushing.
     */
    private final Stack<TraceRecord> mTraceRecords = new Stack<>();
    /**
     * Stays null until init is called. With a null logger, records are still popped and returned
     * but nothing is printed.
     */
    private ILogger mLogger;

    private DemoHealthyDiagnosticTracer() {

    }

    public static DemoHealthyDiagnosticTracer getInstance() {
        return INSTANCE;
    }

    /**
     * Builds probe records, first progressTag and then the extra tags in order. They are used only
     * for equality against the stack, so their own start times do not matter.
     */
    private ArrayList<TraceRecord> getTraceRecords(String progressTag, String[] progressTags) {
        ArrayList<TraceRecord> traceRecords = new ArrayList<>();
        traceRecords.add(new TraceRecord(progressTag));
        if (progressTags != null && progressTags.length > 0) {
            for (String tag : progressTags) {
                traceRecords.add(new TraceRecord(tag));
            }
        }
        return traceRecords;
    }

    public void init(ILogger logger) {
        mLogger = logger;
    }

    /**
     * trace 即 退栈上下文，直到 progressTag 匹配到
     *
     * @param progressTag 要匹配的tag
     */
    public synchronized ArrayList<TraceRecord> traceEnd(String progressTag, String... progressTags) {
        // Read once per call, so every record popped in this call gets the same end time.
        long startTime = System.currentTimeMillis();
        ArrayList<TraceRecord> traceRecords = getTraceRecords(progressTag, progressTags);
        ArrayList<TraceRecord> isMatched = new ArrayList<>();

        for (TraceRecord traceRecord : traceRecords) {
            // Example: with stack [A, B, C] and C on top, traceEnd("B") pops C and then B, returns
            // [C, B] and leaves [A].
            if (mTraceRecords.contains(traceRecord)) {
                while (true) {
                    TraceRecord popped = mTraceRecords.pop();
                    popped.mEnd = startTime;
                    popped.prettyPrint(mLogger);
                    isMatched.add(popped);
                    // The emptiness check keeps pop from hitting an empty stack, which would throw
                    // EmptyStackException.
                    if (mTraceRecords.isEmpty() || popped.equals(traceRecord)) {
                        break;
                    }
                }
            } else {
                // A tag already popped by an earlier tag in the same call is not reported. For
                // example, on [A, B, C], traceEnd("B", "C") pops C while unwinding to B, so C is
                // found in isMatched and no warning is logged.
                if (mLogger != null && !isMatched.contains(traceRecord)) {
                    mLogger.log("DemoHealthyDiagnosticTracer",
                            "traceEnd, no match progress : " + traceRecord.mProgressTag);
                }
            }
        }

        return isMatched;
    }

    /**
     * trace 即记录 progressTag 上下文，记录 progress start 的时间
     *
     * @param progressTag 进度标记
     */
    public synchronized void traceStart(String progressTag) {
        // Restarting a tag that is already on the stack discards that record and every record
        // above it, without timing or logging them.
        TraceRecord traceRecord = new TraceRecord(progressTag);
        if (mTraceRecords.contains(traceRecord)) {
            while (true) {
                TraceRecord pop = mTraceRecords.pop();
                if (mTraceRecords.isEmpty() || pop.equals(traceRecord)) {
                    break;
                }
            }
        }

        mTraceRecords.push(traceRecord);
    }

    /**
     * mEnd stays 0 until traceEnd sets it, and a zero end is how timeCost knows a stage is still
     * open.
     */
    public static class TraceRecord {

        private final String mProgressTag;
        private final long mStart;
        private long mEnd;

        public TraceRecord(String progressTag) {
            this.mProgressTag = progressTag;
            this.mStart = System.currentTimeMillis();
        }

        /**
         * Only the tag is compared; start and end times are ignored. Two null tags count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TraceRecord)) {
                return false;
            }
            TraceRecord that = (TraceRecord) obj;
            return Objects.equals(mProgressTag, that.mProgressTag);
        }

        public long getEnd() {
            return mEnd;
        }

        public String getProgressTag() {
            return mProgressTag;
        }

        public long getStart() {
            return mStart;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mProgressTag);
        }

        /**
         * Calls timeCost, so it throws IllegalStateException if the record has not been ended yet.
         */
        public void prettyPrint(ILogger logger) {
            if (logger != null) {
                logger.log("DemoHealthyDiagnosticTracer", mProgressTag + " cost " + timeCost() + " ms");
            }
        }

        /**
         * Example: a start of 1000 and an end of 1250 give 250 ms.
         */
        public long timeCost() {
            if (mEnd <= 0) {
                throw new IllegalStateException("流程未终止: " + mProgressTag);
            }
            return mEnd - mStart;
        }
    }

    /**
     * The tracer always passes "DemoHealthyDiagnosticTracer" as the tag.
     */
    public interface ILogger {

        /**
         * 打印内容，logger 需要实现日志打印输出
         *
         * @param tag 打印的tag信息
         * @param msg 打印的内容
         */
        void log(String tag, String msg);
    }
}
