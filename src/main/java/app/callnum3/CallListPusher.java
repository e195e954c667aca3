/*
 * Converts a raw JSON array of call entries into a display format and hands the result to a
 * Callback. dispatchCalls posts a DispatchTask to a Handler bound to the looper of the thread that
 * constructed the pusher. The task maps each entry through stateName and buildCallJson and
 * delivers the whole converted array in one onCallsReady call. A HandlerThread is started in the
 * constructor and quit in release. After release, handler and workerThread are null, so release
 * has to be the last call made on an instance.
 */
package app.callnum3;

import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallListPusher {
    private final String stateCall = "call";
    private final String stateReady = "ready";
    private final String stateUnknown = "unknown";
    private final String stateWait = "wait";
    private Callback callback;
    /**
     * Created with no looper argument, so posted tasks run on the constructing thread's looper,
     * not on workerThread.
     */
    private Handler handler = new Handler();
    private HandlerThread workerThread = new HandlerThread("keRuYunNew");

    public interface Callback {
        void onCallsReady(JSONArray data);
    }

    private class DispatchTask implements Runnable {
        private JSONArray calls;

        public DispatchTask(JSONArray data) {
            this.calls = data;
        }

        public void run() {
            int i;
            JSONArray ticketCodeListTmp = new JSONArray();
            // A null input still triggers the callback, with an empty array, so each dispatch
            // produces exactly one onCallsReady call.
            if (this.calls == null) {
                CallListPusher.this.callback.onCallsReady(ticketCodeListTmp);
                return;
            }
            for (i = 0; i < this.calls.length(); i++) {
                JSONObject entry = this.calls.optJSONObject(i);
                // Elements that are not objects are dropped. Missing keys become "" through
                // optString and 0 through optInt, and status 0 maps to "unknown".
                if (entry != null) {
                    String sourceChild = entry.optString("sourcechild");
                    String ticket_code = entry.optString("cticketcode");
                    int statusTmp = entry.optInt("status");
                    // For example, {"sourcechild":"A","cticketcode":"12","status":2} becomes
                    // {"sourceChild":"A","values":["12"],"state":"ready"}; the input keys are
                    // renamed to the output keys on the way.
                    JSONObject call = CallListPusher.this.buildCallJson(sourceChild, ticket_code, CallListPusher.this.stateName(statusTmp));
                    ticketCodeListTmp.put(call);
                }
            }
            CallListPusher.this.callback.onCallsReady(ticketCodeListTmp);
        }
    }

    public CallListPusher(Callback callback) {
        this.workerThread.start();
        this.callback = callback;
    }

    /**
     * Maps 1 to "wait", 2 to "ready" and 3 to "call". Any other value, including 0 from a missing
     * status field, gives "unknown".
     */
    private String stateName(int postionStatus) {
        String state = this.stateUnknown;
        switch (postionStatus) {
            case 1:
                return this.stateWait;
            case 2:
                return this.stateReady;
            case 3:
                return this.stateCall;
            default:
                return state;
        }
    }

    /**
     * The code is wrapped in a one-element "values" array. If a put throws, the partly filled
     * object is still returned rather than null.
     */
    private JSONObject buildCallJson(String sourceChild, String ticketCode, String state) {
        JSONObject json = new JSONObject();
        try {
            JSONArray item = new JSONArray();
            item.put(ticketCode);
            json.put("sourceChild", sourceChild);
            json.put("values", item);
            json.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void dispatchCalls(JSONArray calls) {
        this.handler.post(new DispatchTask(calls));
    }

    public void release() {
        this.workerThread.quit();
        this.workerThread = null;
        this.handler = null;
    }
}
