/*
 * Keeps one shared instance that turns incoming IM control messages into call-data requests for
 * the current screen and passes the server's answer to a CallListener. A message whose cmd is
 * "pt_dscall_datas_sync" and whose data_timestamp parses as a long is queued under a lock. The
 * queue is then drained on the main-thread handler, sorted, and re-sent one by one as what-33
 * handler messages. Each of those messages starts an asynchronous "hdlwaitcall" GetCallDataApi
 * request, whose reply comes back through handleCallResponse. The IM listener is only registered
 * with ImClient when stop() runs.
 */
package app.callhelper;

import app.message.ObjectRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import app.im.ImClient;
import app.im.ImMessageListener;
import app.screen.ScreenClient2;
import app.util.Logger;

import com.dorsazo.callnum.tcslpos.GetCallDataApi;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONObject;

public class CallHelper {

    private final ImClient store;
	private final ImMessageListener msgListener;
	private final int msgWhatSync;
	private final int msgWhatTimestamp;
    private final String tag;
    private final Handler handler;
	/**
	 * Raw queue of Long timestamps; every access, whether offer, poll or isEmpty, happens while
	 * holding lock.
	 */
	private final PriorityQueue timestamps;
	private final Object lock;
	/**
	 * True from the moment scheduleProcessing posts a drain until processTimestamps takes the
	 * lock. It is written only under lock and is volatile so readers see the latest value.
	 */
	private volatile boolean scheduled;
	private CallListener listener;
	private CancelableTask pendingCall;

	private static final ObjectRunner delayCallHandle;

	static {
		// Runner registered under the name "delayCall"; both run overloads cast the target to
		// CallHelper and end in cancelPendingCall, returning null.
		delayCallHandle = new ObjectRunner(CallHelper.class, "delayCall") {

			@Override
			public Object run(Object target, PooledEmptyArgs args) {
				return doDelayCall((CallHelper) target, args);
			}

			private Void doDelayCall(final CallHelper helper, final PooledEmptyArgs args) {
				invokeCancel(helper);
				return null;
			} // delayCall

			@Override
			public Object run(Object target, final PoolableObject args) {
			    return doDelayCall((CallHelper) target, (PooledEmptyArgs) args);
			}
		};
	}

	/**
	 * Static accessors let the anonymous listener, handler and runner reach private state and
	 * methods through the outer instance.
	 */
	static Handler getHandler(final CallHelper helper) {
		return helper.handler;
	} // getHandler

	static Object getLock(final CallHelper helper) {
		return helper.lock;
	} // getLock

	static PriorityQueue getTimestamps(final CallHelper helper) {
		return helper.timestamps;
	} // getTimestamps

	static void invokeCancel(final CallHelper helper) {
		helper.cancelPendingCall();
	} // invokeCancel

	static void invokeDelayCall(final CallHelper helper, final Long l) {
		helper.requestWaitCall(l);
	} // invokeDelayCall

	static void triggerProcessing(final CallHelper helper) {
		helper.scheduleProcessing();
	} // triggerProcessing

    /**
     * Cancels and forgets any pending task before sending what 32, the same value stored in
     * msgWhatSync.
     */
    private void cancelPendingCall() {
        CancelableTask task = this.pendingCall;
        if (task != null) {
            task.cancel();
            this.pendingCall = null;
        }
        getHandler(this).sendEmptyMessage(32);
	}
	
    /**
     * With no ScreenInfo the method returns early and the timestamp is dropped with no callback.
     * Otherwise the request runs asynchronously and its result, or a NetCoreException, goes to
     * handleCallResponse.
     */
    private void requestWaitCall(Long timestamp) {
        final ScreenInfo mScreenInfo = ScreenClient2.getInstance().getScreenInfo();
        if (mScreenInfo == null) {
            return;
        }
		final long screenId = mScreenInfo.getId();
        new GetCallDataApi(screenId, "hdlwaitcall", timestamp).makeRequest(
                (json, ex) -> handleCallResponse((String) json, ex));
	}
	
    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * built lazily and class initialization makes that build happen once.
     */
    private abstract static class InstanceHolder {
        static final CallHelper INSTANCE = new CallHelper();
    }

    public static CallHelper getInstance() {
        return InstanceHolder.INSTANCE;
	}
	
    /**
     * The handler uses the main looper of App.requireContext(), so handleMessage and every posted
     * runnable run on the main thread.
     */
    private CallHelper() {
        this.tag = "STCallHelper";
		this.store = ImClient.getInstance();
		this.timestamps = new PriorityQueue();
		this.scheduled = false;
		this.lock = new Object();
		this.msgListener = new ImMessageListener() {
            @Override
            public void onNewMsg(String from, String payload) {
                JSONObject obj = ImClient.parseControlMessage(payload);
                if (obj == null) {
                    return;
                }
                String cmd = obj.optString("cmd");
                if (!TextUtils.equals(cmd, "pt_dscall_datas_sync")) {
                    return;
                }
                // optString yields "" for a missing key, so an absent or empty timestamp sends the
                // sync message instead of queuing anything.
                String timestamp = obj.optString("data_timestamp");
                if (TextUtils.isEmpty(timestamp)) {
                    getHandler(CallHelper.this).sendEmptyMessage(CallHelper.this.msgWhatSync);
                    return;
                }
				try {
					// For example, "12345" is queued as 12345L, while "12a" is logged and dropped.
					long ts = Long.parseLong(timestamp);
                    synchronized (getLock(CallHelper.this)) {
						getTimestamps(CallHelper.this).offer(ts);
					}
					triggerProcessing(CallHelper.this);
				} catch (NumberFormatException ex) {
                    Log.e("TimestampError", "Invalid timestamp format: " + timestamp, ex);
				}
            }

            @Override
            public void onStateChanged(int state) {
			}
		};
		// These are set after msgListener is built, but the listener reads msgWhatSync only when a
		// message arrives.
		this.msgWhatSync = 32;
		this.msgWhatTimestamp = 33;
        this.handler = new Handler(App.requireContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
				// Only what 33 is acted on: the long that dispatchTimestamp stored under
				// "timestamp" is passed to requestWaitCall.
				if (msg.what == CallHelper.this.msgWhatTimestamp) {
					long t = msg.getData().getLong("timestamp");
					invokeDelayCall(CallHelper.this, t);
				}
			}
		};
		this.pendingCall = null;
	}
	
    public void setListener(CallListener listener) {
        this.listener = listener;
	}
	
    /**
     * Each call adds msgListener to ImClient again, reports code 5601 to any listener, removes
     * every queued handler message and posted runnable, and then sends the sync message.
     */
    public void stop() {
        this.store.addListener(this.msgListener);
        if (this.listener != null) {
            this.listener.onError(5601, "TCSL\u53eb\u53f7\u5df2\u7ecf\u5f00\u542f\uff0c\u6b63\u5728\u7b49\u5f85[\u8bf7\u6c42\u53eb\u53f7\u63a5\u53e3]\u7684\u547d\u4ee4");
        }
        this.handler.removeCallbacksAndMessages(null);
        this.handler.sendEmptyMessage(this.msgWhatSync);
	}
	
    public interface CallListener {
        void onError(int i, String str);

        void onResult(String str);
    }

    /**
     * On error the reason is the exception's message field, falling back to getMessage() when that
     * field is empty, and it is reported with code 5602. On success an empty body gives 5603; any
     * other body goes to onResult. Exceptions thrown here, including from the listener, are logged
     * and not rethrown.
     */
    private void handleCallResponse(String json, NetCoreException ex) {
        String err;
        if (ex != null) {
            if (TextUtils.isEmpty(ex.message)) {
                Logger.errorFormat("STCallHelper", "dsCallApi ~ error", ex.getMessage());
                err = ex.getMessage();
            } else {
                Logger.errorFormat("STCallHelper", "dsCallApi ~ error", ex.message);
                err = ex.message;
            }
            CallListener cb = this.listener;
            if (cb != null) {
                cb.onError(5602, "AcmeOpenApi\u53eb\u53f7\u8bf7\u6c42\u53eb\u53f7\u63a5\u53e3\u5f02\u5e38\uff0c\u5f02\u5e38\u539f\u56e0->" + err);
            }
            return;
        }
        try {
            String result = json;
            if (result.isEmpty()) {
                CallListener cb2 = this.listener;
                if (cb2 != null) {
                    cb2.onError(5603, "AcmeOpenApi\u53eb\u53f7\u8bf7\u6c42\u53eb\u53f7\u63a5\u53e3\u6210\u529f,\u4f46\u63a5\u53e3\u6570\u636e\u4e3a\u7a7a");
                }
                return;
            }
			Logger.debug("STCallHelper", "dsCallApi result = " + result + "mSTCallHelperListener = " + this.listener);
            this.listener.onResult(result);
        } catch (Exception e) {
            Logger.errorThrowable("STCallHelper", e, "dsCallApi ~ error ");
		}
	}
	
	/**
	 * The queue is drained in priority order into a local list and scheduled is cleared while
	 * holding the lock. Sorting and dispatch happen after the lock is released. Duplicates
	 * survive, so if 30, 10 and 10 were queued, three requests go out, for 10, 10 and 30.
	 */
	private void processTimestamps() {
        List<Long> list = new ArrayList();
		synchronized (getLock(this)) {
			while (true) {
                if (getTimestamps(this).isEmpty()) {
                    break;
                }
                list.add((Long) getTimestamps(this).poll());
			}
			this.scheduled = false;
			if (!getTimestamps(this).isEmpty()) {
                getHandler(this).post(new Runnable() {
                    @Override
                    public void run() {
                        processTimestamps();
                    }
                });
			}
		}
		Collections.sort(list);
		Iterator<Long> iterator = list.iterator();
		while (iterator.hasNext()) {
			dispatchTimestamp(iterator.next());
		}
	}
	
    /**
     * Returns early if a drain is already pending or there is nothing to drain. The flag is set
     * under the lock, and the post happens outside it.
     */
    private void scheduleProcessing() {
        synchronized (this.lock) {
            if (this.scheduled || this.timestamps.isEmpty()) {
				return;
			}
            this.scheduled = true;
		}
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                processTimestamps();
			}
		});
	}
	
    /**
     * Each timestamp becomes its own handler message, so requests start one per handleMessage call
     * on the main thread.
     */
    private void dispatchTimestamp(long timestamp) {
        Log.w("TimestampProcessing", "Processing timestamp: " + timestamp);
        Message msg = this.handler.obtainMessage(this.msgWhatTimestamp);
        Bundle bundle = new Bundle();
        bundle.putLong("timestamp", timestamp);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
	}
	
}
