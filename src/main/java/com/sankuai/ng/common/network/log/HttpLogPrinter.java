/*
 * Collects HTTP log fragments per thread and prints them as a single info-level LogHelper entry.
 * In sync mode each thread appends to its own ThreadLocal list, and saveLog prints that list and
 * clears it on the calling thread. In async mode, which setAsyncLog turns on for one thread only,
 * each add and the final print are posted as tasks to logExecutor and kept in asyncLogMap under
 * the id of the thread that called. The expected order is an optional setAsyncLog, then several
 * addLog calls, then saveLog. saveLog and reset pick their branch from the current thread's async
 * flag.
 */
package com.sankuai.ng.common.network.log;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.commonutils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 网络日志工具。组装可以放在异步线程里，输出会串行打印.
 */
public final class HttpLogPrinter {
    private static final String TAG = "HTTP|HttpLogPrinter";
    private static ScheduledExecutorService logExecutor = Schedulers.newThread(TAG);
    /**
     * Buffer for sync mode. initialValue gives each thread its own empty list, so fragments from
     * different threads never mix.
     */
    private static ThreadLocal<ArrayList<Object>> logStringBuilder = new ThreadLocal<ArrayList<Object>>() {
        @Override
        protected ArrayList<Object> initialValue() {
            return new ArrayList<>();
        }
    };
    /**
     * Async buffers keyed by the id of the thread that called. The map is read and written only
     * inside the Runnables posted to logExecutor.
     */
    private static HashMap<Long, ArrayList<Object>> asyncLogMap = new HashMap<>();
    /**
     * Mode flag for each thread. It is false until that thread calls setAsyncLog(true), and
     * addLog, reset and saveLog all branch on it.
     */
    private static ThreadLocal<Boolean> asyncLog = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
    private static boolean isDebug = false;

    private HttpLogPrinter() {
    }

    public static void addLog(Object... args) {
        if (asyncLog.get()) {
            addLogAsync(args);
        } else {
            addLogSync(args);
        }

    }

    private static void addLogAsync(final Object... args) {
        // The id is read here, before posting, because inside run() the current thread is the
        // executor's thread, not the caller's.
        final long pid = Thread.currentThread().getId();
        logExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> stringBuilder = asyncLogMap.get(pid);
                if (stringBuilder == null) {
                    stringBuilder = new ArrayList<>();
                    asyncLogMap.put(pid, stringBuilder);
                }
                stringBuilder.add("\n");
                stringBuilder.addAll(Arrays.asList(args));
                asyncLogMap.put(pid, stringBuilder);
            }
        });

    }

    private static void addLogSync(Object... args) {
        // A null or empty call adds nothing, not even the separator. addLog("url", 200) appends a
        // newline, then "url", then 200.
        if (args == null || args.length == 0) {
            return;
        }
        logStringBuilder.get().add("\n");
        for (Object item : args) {
            logStringBuilder.get().add(item);
        }
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static void reset() {
        if (asyncLog.get()) {
            resetAsync();
        } else {
            resetSync();
        }
    }

    private static void resetAsync() {
        asyncLog.set(false);
    }

    private static void resetSync() {
        logStringBuilder.remove();
        logStringBuilder.set(new ArrayList<>());
    }


    public static void saveLog() {
        if (asyncLog.get()) {
            saveLogAsync();
        } else {
            saveLogSync();
        }
    }

    private static void saveLogAsync() {
        final long pid = Thread.currentThread().getId();
        // This turns the caller's async flag off first, so any later addLog on that thread goes to
        // the sync buffer.
        resetAsync();
        logExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> logBuilder = asyncLogMap.get(pid);
                if (CollectionsUtils.isEmpty(logBuilder)) {
                    return;
                }
                LogHelper.i(TAG, logBuilder);
                asyncLogMap.remove(pid);
            }
        });

    }

    private static void saveLogSync() {
        ArrayList<Object> logBuilder = logStringBuilder.get();
        if (!CollectionsUtils.isEmpty(logBuilder)) {
            LogHelper.i(TAG, logBuilder.toArray());
        }
        resetSync();
    }

    public static void setAsyncLog(boolean isAsyncLog) {
        asyncLog.set(isAsyncLog);
    }

    public static void setDebug(boolean isDebug) {
        HttpLogPrinter.isDebug = isDebug;
    }
}
