/*
 * Installs itself as the process-wide default uncaught exception handler. It turns each uncaught
 * throwable into a text report of the app version, a timestamp and stack traces for the whole
 * cause chain, then writes that report to a log file on external storage. init2 must run first so
 * the context and the previous handler are stored. uncaughtException then builds the report and
 * gives the writing to a background thread. It waits two seconds and calls MApplication.exitApp,
 * while the writer thread also posts System.exit(1) to the main looper once its write attempt
 * ends.
 */
package app.crash;

import hardware.HardwareLog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dorsazo.hardware.MApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Returns null when getPackageInfo yields null; when the name lookup throws, the report is
     * built without version or time lines. Each key ends in a colon and is joined directly to its
     * value, e.g. "VersionCode:" and "42" give "VersionCode:42".
     */
    private String buildCrashReport(Context context, Throwable throwable) {
        Map<String, String> crashParams = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi == null) {
                return null;
            }

            int versionCode = pi.versionCode;
            String versionName = pi.versionName;
            crashParams.put("VersionCode:", String.valueOf(versionCode));
            crashParams.put("VersionName:", versionName);
            crashParams.put("Time:", String.valueOf(System.currentTimeMillis()));
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        // The top trace already includes "Caused by" sections, and the loop below prints each
        // cause again as a separate full trace.
        throwable.printStackTrace(pw);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        String stackTrace = sw.toString();

        StringBuilder crashBuilder = new StringBuilder();

        // Header lines come out in HashMap iteration order, not insertion order.
        for (Map.Entry<String, String> entry : crashParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            crashBuilder.append(key).append(value).append("\r\n");

        }

        crashBuilder.append("Exception:").append(stackTrace).append("\r\n");
        return crashBuilder.toString();
    }

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                instance = new CrashHandler();
            }
        }
        return instance;
    }

    private boolean handleThrowable(Throwable throwable) {
        // Returning false is the only way the previous default handler gets called; any non-null
        // throwable returns true and skips it.
        if (throwable == null) return false;

        String report = buildCrashReport(context, throwable);
        saveReport(report);
        return true;
    }

    class CrashLogWriter implements Runnable {
        String message;

        CrashLogWriter(String crashMessage) {
            message = crashMessage;
        }

        @Override
        public void run() {

            // The crash directory is created only when missing, and the mkdirs result is logged.
            final File crashDir = new File(Environment.getExternalStorageDirectory() + "/AcmeDevice/Crash/");
            if (!crashDir.exists()) {
                HardwareLog.logInfo("Hardware", "[GlobalCrashHandler][Make Dirs State]" + crashDir.mkdirs());
            }
            final File logFile = new File(Environment.getExternalStorageDirectory() + "/AcmeDevice/Crash/" + "log.txt");
            if (!logFile.exists()) {
                try {
                    HardwareLog.logInfo("Hardware", "[GlobalCrashHandler][CreateNewFile]" + logFile.createNewFile());
                } catch (IOException e) {
                    HardwareLog.logInfo("Hardware", "[GlobalCrashHandler][Create New File Error]");
                    HardwareLog.logInfo("Hardware", "[GlobalCrashHandler][Error]\r\n" + message);
                    e.printStackTrace();
                    // This early return skips both the write and the System.exit post below.
                    return;
                }
            }

            RandomAccessFile accessFile = null;
            try {
                accessFile = new RandomAccessFile(logFile, "rw");
                long size = accessFile.length();
                // Write from the start again once the log is longer than 2000 bytes
                long pos = size > 2000 ? 0 : size;
                accessFile.seek(pos);

                accessFile.write(message.getBytes());

                accessFile.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    accessFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }


            // The exit is posted to the main thread after the write attempt, including after a
            // caught write error.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    System.exit(1);
                }
            });
        }
    }

    private void saveReport(final String message) {
        // Writing runs on a new thread, so the crashing thread goes straight on to its sleep.
        new Thread(new CrashLogWriter(message)).start();
    }


    public void init2(Context context) {
        HardwareLog.logInfo("Hardware", "[GlobalCrashHandler][init()]");
        this.context = context;
        // The previous handler must be saved before it is replaced, or it cannot be forwarded to
        // later.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        throwable.printStackTrace();

        HardwareLog.logInfo("Hardware", "[GlobalCrashHandler][uncaughtException()]");

        try {
            if (!handleThrowable(throwable) && defaultHandler != null) {
                defaultHandler.uncaughtException(t, throwable);
            }
            // The two-second sleep gives the writer thread time to finish before exitApp runs.
            Thread.sleep(2000);
        } catch (Throwable err) {
            err.printStackTrace();
        }

        // Reached even when handling throws, because the catch above takes every Throwable.
        MApplication.exitApp();
    }
}
