/*
 * Polls a call-number HTTP service on the host given by the config's "cm_ip" value, and reports
 * each outcome through the base module's state-change and new-call notifications. Both onStartup
 * and onReconfig pass the host to updateHost. updateHost rebuilds the base URL on port 8080, drops
 * any in-flight request and queued poll, and starts a new request. Every completed request clears
 * pendingTask and posts message 1 five seconds later on the main looper, whose handler issues the
 * next request, so polling repeats until teardown.
 */
package app.callnum4;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.data.Status;
import com.dorsazo.net.NetCoreException;

import apirequest.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallNumPoller extends CallnumModule {
    private String port = "8080";
    private String baseUrl;
    private CancelableTask pendingTask;
    private String lastHost;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                requestCallNums(baseUrl);
            }
        }
    };

    public CallNumPoller() {
        super("wanda", "waitready", 1, "wdcm_call");
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        // Removing every message also drops the queued 5-second poll, so a host change or teardown
        // does not leave a stale poll behind.
        handler.removeCallbacksAndMessages(null);
    }


    private void updateHost(String host) {
        // A repeated config with the same host is ignored, so reconfiguring does not restart the
        // poll cycle.
        if (host != null && !host.equals(lastHost)) {
            lastHost = host;
            baseUrl = "http://" + lastHost + ":" + port;
            cancelPendingTask();
            requestCallNums(baseUrl);
        }
    }

    private void requestCallNums(String baseUrl) {
        // pendingTask doubles as an in-flight guard: a handler tick that fires while a request is
        // outstanding is skipped rather than overlapping it.
        if (TextUtils.isEmpty(baseUrl) || pendingTask != null) {
            return;
        }
        pendingTask = new CallNumQuery(baseUrl).makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
            @Override
            public void onResult(final JSONArray result, NetCoreException ex) {
                pendingTask = null;
                // The next poll is scheduled before checking the outcome, so failures are retried
                // after 5000 ms just like successes.
                handler.sendEmptyMessageDelayed(1, 5000);
                if (ex != null || result == null) {
                    notifyStateChange(Status.error(ex));
                    return;
                }
                notifyStateChange(Status.ok());
                notifyNewCall(result);
            }
        });
    }


    @Override
    protected void onReconfig(JSONObject config) {
        Log.i("callnum", "onReconfig config:" + config);
        String ip = config.optString("cm_ip");
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        updateHost(ip);
    }


    @Override
    protected void onStartup(JSONObject config) {
        Log.i("callnum", "onReconfig config:" + config);
        String ip = config.optString("cm_ip");
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        updateHost(ip);
    }

    @Override
    protected void onTeardown() {
        cancelPendingTask();
        // Clearing lastHost lets a later startup with the same host pass the equality check in
        // updateHost and begin polling again.
        lastHost = null;
    }
}
