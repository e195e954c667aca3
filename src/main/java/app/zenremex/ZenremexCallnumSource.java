/*
 * Turns queue-calling control messages from the IM channel into a four-entry call list and
 * publishes it to the call-number module. Startup or reconfig registers a screen listener and an
 * IM listener, then issues a partner request for the current screen; only one such request runs at
 * a time. A change in screen info issues the request again. IM messages whose cmd is
 * pt_queue_calling and whose from_type is 2dfire mark the module as working, go through
 * buildCallList, and are passed on by notifyNewCall. Teardown removes both listeners, clears
 * working and cancels any request still running.
 */
package app.zenremex;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.CancelableTask;

import app.im.ImClient;
import app.im.ImMessageListener;

import app.screen.ScreenClient2;
import app.screen.ScreenListener;

import apirequest.ResultCallback;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.Status;
import com.dorsazo.net.NetCoreException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

public class ZenremexCallnumSource extends CallnumModule {

    private String tag = "ZenremexCallnum";
    /**
     * Set by the first matching IM message and cleared on teardown; while it is set, an IM state
     * of 5 reports the working status again.
     */
    private boolean working;
    private final ScreenClient2 screenManager = ScreenClient2.getInstance();
    private final ImClient imManager = ImClient.getInstance();
    /**
     * Non-null while a partner request is running; requestCallNums returns early while it is set,
     * the result callback clears it, and onReconfig checks it before calling init.
     */
    private CancelableTask pendingRequest;

    public ZenremexCallnumSource() {
        super("2dfire", "bigsmall", 1, "2dfire_call");
    }

    /**
     * Pairs with onTeardown, which removes these same listener instances. If screen info is not
     * valid yet, the first request is skipped, and the screen listener tries again when the info
     * changes.
     */
    private void init() {
        screenManager.addScreenListener(screenListener);
        imManager.addListener(imListener);
        requestCallNums();
    }

    /**
     * Returns null when the message has no call_list object; otherwise returns four entries, for
     * slots "1" to "4" in order. In the sample, slot "2" {waitingNum 3, CticketCode B02} becomes
     * table middle, waitNum 3, call B02. The "-1" slot is never read. A missing slot gives waitNum
     * 0 and call number "0".
     */
    private JSONArray buildCallList(JSONObject jo) {
        JSONObject jCallList = jo.optJSONObject("call_list");
        if (jCallList == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        // Slots "1".."4" map to the table sizes in tableNames
        for (int i = 1; i < 5; i++) {
            JSONObject jsonObject = jCallList.optJSONObject(String.valueOf(i));
            if (jsonObject == null) {
                array.put(genSingleCall(prop("table", tableNames[i - 1]),
                        propInt("waitNum", 0), "0"));
            } else {
                String callNum = jsonObject.optString("CticketCode", "0");
                int waitNum = jsonObject.optInt("waitingNum", 0);
                array.put(genSingleCall(prop("table", tableNames[i - 1]),
                        propInt("waitNum", waitNum), callNum));
            }
        }
        Logger.infoFormat(tag, "%s~ genCallInfo, JsonArray %s", info.name, array.toString());
        return array;
    }

    /**
     * Returns without doing anything while a request is running or unless screen info has a
     * positive shop id and a positive screen id.
     */
    private void requestCallNums() {
        if (pendingRequest != null) {
            return;
        }
        ScreenInfo screenInfo = screenManager.getScreenInfo();
        if (screenInfo == null || screenInfo.getShopId() <= 0 || screenInfo.getId() <= 0) {
            return;
        }
        pendingRequest = new PartnerCallNumRequest(screenInfo.getShopId(),
                screenInfo.getId(), "2dfire"
        ).makeRequest(new ResultCallback() {
            public void handleResult(String result, NetCoreException error) {
                // Clearing the field here lets the next screen-info change start a new request.
                pendingRequest = null;
            }

            @Override
            public void onResult(Object result, Object error) {
                // Casts the generic callback arguments to the types handleResult takes.
                handleResult((String) result, (NetCoreException) error);
            }
        });
    }
    @Override
    protected void onReconfig(JSONObject cfg) {
        // optInt returns 0 when "enable" is missing, so a config without that key tears the module
        // down.
        if (cfg.optInt("enable") == 0) {
            onTeardown();
        } else {
            if (pendingRequest == null) {
                init();
            }
        }
    }

    @Override
    protected void onStartup(JSONObject cfg) {
        // Without an entityid the module reports stop and registers no listeners.
        if (TextUtils.isEmpty(cfg.optString("entityid"))) {
            notifyStateChange(Status.stop("disabled by config"));
            return;
        }
        notifyStateChange(Status.starting("wait init im msg"));
        init();
    }

    @Override
    protected void onTeardown() {
        working = false;
        screenManager.removeScreenListener(screenListener);
        imManager.removeListener(imListener);
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    private final ImMessageListener imListener = new ImMessageListener() {
        @Override
        public void onNewMsg(String channel, String data) {
            JSONObject jo = ImClient.parseControlMessage(data);
            // Messages with any other command or source are ignored.
            if (jo != null && "pt_queue_calling".equals(jo.optString("cmd")) &&
                    "2dfire".equals(jo.optString("from_type"))) {
                // The working status is reported only on the first matching message after startup
                // or teardown.
                if (!working) {
                    working = true;
                    notifyStateChange(Status.ok("working"));
                }
                JSONArray jsonArray = buildCallList(jo);
                if (jsonArray != null) {
                    Log.d(tag, "onNewMsg: jsonArray = " + jsonArray.toString());
                    notifyNewCall(jsonArray);
                } else {
                    Log.d(tag, "onNewMsg: jsonArray = null");
                }
            }
        }

        @Override
        public void onStateChanged(int state) {
            // For state 5, working is reported again only if a matching message has already
            // arrived. State 8 reports an error, and every other state is ignored.
            if (state == 5) {
                if (working) {
                    notifyStateChange(Status.ok("working"));
                }
            } else if (state == 8) {
                notifyStateChange(Status.error("wait-im-online"));
            }
        }
    };

    private final ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onScreenInfoChanged(ScreenInfo screenInfo, String source) {
            requestCallNums();
        }
        @Override
        public void onScreenFetchStateChanged(ScreenFetchState fetchState) {}
        @Override
        public void onOnOffChanged(List list) {}
    };
    /**
     * Slot i of call_list uses entry i-1, so slot "1" is small and slot "4" is oversize.
     */
    private String[] tableNames ={"small", "middle", "big", "oversize"};

    /**
     * Example of the message shape that imListener and buildCallList read.
     */
    private String sampleMessage = "{\n" +
            "            \"cmd\":\"pt_queue_calling\",\n" +
            "                \"expired_tm\":\"xxx\",\n" +
            "                \"last_version\":\"162354111\",\n" +
            "                \"from_type\":\"2dfire\",\n" +
            "                \"call_list\":{\n" +
            "                \"-1\":{\n" +
            "                    \"sourceChild\":2,\n" +
            "                            \"CticketCode\":\"A04\"\n" +
            "                },\n" +
            "                \"1\":{\n" +
            "                    \"waitingNum\":0,\n" +
            "                            \"CticketCode\":\"A04\"\n" +
            "                },\n" +
            "                \"2\":{\n" +
            "                    \"waitingNum\":3,\n" +
            "                            \"CticketCode\":\"B02\"\n" +
            "                },\n" +
            "                \"3\":{\n" +
            "                    \"waitingNum\":3,\n" +
            "                            \"CticketCode\":\"C01\"\n" +
            "                },\n" +
            "                \"4\":{\n" +
            "                    \"waitingNum\":3,\n" +
            "                            \"CticketCode\":\"D05\"\n" +
            "                }\n" +
            "            }\n" +
            "        }";

}
