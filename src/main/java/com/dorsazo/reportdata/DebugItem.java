/*
 * Base class for one diagnostic check, run as a state machine: idle, then start on startCheck,
 * then one terminal state of ok, error or abort. Subclasses do their work from onStart and report
 * with notifyOk or notifyError from any thread. Reports made off the main thread are posted to a
 * lazily created main-looper handler, so state changes and listener calls happen on the main
 * thread. A terminal report runs onAbort as cleanup and then calls the listener, while abort()
 * runs onAbort without calling it. Only the first transition out of START takes effect; later ones
 * are logged and ignored.
 */
package com.dorsazo.reportdata;

import app.util.CommonUtils;
import app.util.Logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorsazo.reportdata.data.DebugData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

/**
 * 检查项
 */
public abstract class DebugItem {
    private final String TAG;
    public final String name;
    /**
     * 检查正确的时候会使用这个描述
     */
    public final String desc;

    public DebugItem(String name, String desc) {
        this.TAG = "DebugItem";
        // New items start IDLE, so isFinish is false until a check has run.
        this.mState = STATE_IDLE;
        this.name = name;
        this.desc = desc;
    }

    private static final int MSG_NOTIFY_OK = 1;
    private static final int MSG_NOTIFY_ERROR = 2;

    private Handler mMainHandler;
    /**
     * Synchronized so worker threads reporting at the same time create only one Handler.
     */
    private synchronized Handler handler() {
        if(mMainHandler != null) {
            return mMainHandler;
        }
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Re-enters notifyOk or notifyError on the main thread, where the state check is
                // done, unpacking the DebugInfo the worker thread built.
                switch (msg.what) {
                    case MSG_NOTIFY_OK: {
                        DebugData.DebugInfo info = (DebugData.DebugInfo) msg.obj;
                        notifyOk(info.suggestion);
                        break;
                    }
                    case MSG_NOTIFY_ERROR: {
                        DebugData.DebugInfo info = (DebugData.DebugInfo) msg.obj;
                        notifyError(info.info, info.suggestion);
                        break;
                    }
                }
            }
        };
        return mMainHandler;
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_START = 2;
    /**
     * 出现错误状态
     */
    public static final int STATE_ERROR = 3;
    /**
     * 处理正常
     */
    public static final int STATE_OK = 4;
    /**
     * 中断, 如果停止测试的时候还没测试完成, 会导致这个状态
     */
    public static final int STATE_ABORT = 5;
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    /**
     * Unknown values fall through, so 9 gives "unknow-9".
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_IDLE:
                return "idle";
            case STATE_START:
                return "start";
            case STATE_ERROR:
                return "error";
            case STATE_OK:
                return "ok";
            case STATE_ABORT:
                return "abort";
        }
        return "unknow-" + state;
    }

    /**
     * Volatile so getState and isFinish on other threads see the latest transition.
     */
    private @State volatile int mState;
    @State
    public int getState() {
        return mState;
    }
    /**
     * 不要在乎是通过成功还是失败, 总之走到终态了就说明可以开始下一个工作了
     */
    public boolean isFinish() {
        // Read once so all three comparisons see the same value.
        final @State int state = mState;
        return state == STATE_ABORT ||
                state == STATE_ERROR ||
                state == STATE_OK;
    }

    private DebugListener debugListener;

    /**
     * 如果检查项处理过程中部需要对外交互才会通知检查完成, 此时外部调用这个函数则不会在回调中提示检查完成
     */
    public final void abort() {
        CommonUtils.assertMainThread();
        final int state = this.mState;
        // Only a running check can be aborted; calls before startCheck or after a result are
        // logged and ignored.
        if(state != STATE_START) {
            Logger.errorFormat(TAG, "%s~ error in wrong state[%s]", name, stateToString(state));
            return;
        }
        this.mState = STATE_ABORT;
        if(mMainHandler != null) {
            // Drops reports queued from worker threads; without this they would still be rejected
            // by the state check, but logged as errors.
            mMainHandler.removeCallbacksAndMessages(null);
        }
        onAbort();
    }

    /**
     * 开始处理检查项目, 停止检查在{@link #onAbort()}中结束
     */
    public void startCheck(DebugListener listener) {
        // The listener is required, and there is no state check, so calling this again restarts a
        // finished item.
        Objects.requireNonNull(listener);
        debugListener = listener;
        // Set before onStart so that a result reported synchronously inside onStart is accepted.
        this.mState = STATE_START;
        onStart();
    }

    protected abstract void onStart();
    /**
     * 如果有其他不确定耗时的工作要做, 在这里添加后台线程或者监听处理
     * {@link #abort()}
     */
    protected abstract void onAbort();

    protected final void notifyError(String what, String warn) {
        // Off the main thread the report is only posted; the state check happens later on the main
        // thread.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            final DebugData.DebugInfo info = new DebugData.DebugInfo(false, what, warn);
            handler().obtainMessage(MSG_NOTIFY_ERROR, info).sendToTarget();
            return;
        }
        final int state = this.mState;
        if(state != STATE_START) {
            Logger.errorFormat(TAG, "%s~ error in wrong state[%s], msg: %s, suggestion: %s",
                    name, stateToString(state), what, warn);
            return;
        }
        // Changed before onAbort and the listener, so a further report made inside them is
        // rejected.
        this.mState = STATE_ERROR;
        DebugData.DebugInfo info = new DebugData.DebugInfo(false, what, warn);
        // onAbort doubles as cleanup when the check ends normally.
        onAbort();
        debugListener.onNotifyRst(this, info);
    }

    protected final void notifyOk(String what) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            final DebugData.DebugInfo info = new DebugData.DebugInfo(true, desc, what);
            handler().obtainMessage(MSG_NOTIFY_OK, info).sendToTarget();
            return;
        }
        final int state = this.mState;
        if(state != STATE_START) {
            Logger.errorFormat(TAG, "%s~ ok in wrong state[%s]", name, stateToString(state));
            return;
        }
        this.mState = STATE_OK;
        DebugData.DebugInfo info = new DebugData.DebugInfo(true, desc, what);
        onAbort();
        debugListener.onNotifyRst(this, info);
    }

    public interface DebugListener {
        void onNotifyRst(DebugItem item, DebugData.DebugInfo info);
    }
}
