/*
 * Polls a parking-space service and pushes per-floor availability to the call-number module while
 * the screen is set up for it. The screen listener parses a screen name of the form park&B2,
 * stores the floor and posts msgStart to the handler. Each cycle then requests the summary for all
 * floors, then the space list for the selected floor, merges that list into the matching floor
 * entry and calls notifyNewCall, and finally reposts msgStart after refreshIntervalMs. Network
 * callbacks and the handler share floors and pendingRequest, and at most one request is
 * outstanding at a time.
 */
package park.callnum;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.screen.ScreenClient2;
import app.screen.ScreenListener;
import app.util.Logger;

import apirequest.ResultCallback;

import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.NetCoreException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkCallNum extends CallnumModule {
    private final String logTag = "ParkCallNum";
    /**
     * Zero means no floor is selected; floorIdFromName also returns zero for unknown names, so a
     * zero id never starts polling.
     */
    private int floorId = 0;
    private String floorName = "";
    /**
     * Latest floor summary, written by the request callback and read when the space list is
     * merged, hence volatile.
     */
    private volatile JSONArray floors;
    // 定时调用的时间（毫秒）
    private final int refreshIntervalMs = 7000;
    /**
     * Handle of the in-flight request; while it is non-null, new requests are skipped until its
     * callback clears it or cancelPendingTask cancels it.
     */
    private CancelableTask pendingRequest = null;

    /**
     * Message codes for the three polling steps, which always run in the order start, free-number,
     * space-info.
     */
    private final int msgStart = 17;
    private final int msgFreeNum = 18;
    private final int msgSpaceInfo  = 19;

    private HandlerThread handlerThread = new HandlerThread("park");
    private final ScreenClient2 screenManager = ScreenClient2.getInstance();
    Handler handler;
    ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onOnOffChanged(List list) {
        }

        @Override
        public void onScreenInfoChanged(ScreenInfo infoIn, String option) {
            final ScreenInfo info = infoIn;
            if (info.getName() == null) {
                return;
            }
            String[] str_arr = info.getName().split("&");
            if (str_arr.length < 2) {
                return;
            }
            String call_name = str_arr[0];
            if (!"park".equals(call_name)) {
                return;
            }
            int floorId = floorIdFromName(str_arr[1]);
            if (floorId == 0) {
                return;
            }
            floorName = str_arr[1];
            ParkCallNum.this.floorId = floorId;
            // Repeated screen changes do not start extra loops, because msgStart first clears
            // queued messages and the outstanding request.
            handler.sendEmptyMessage(msgStart);
            Logger.debug("ParkCallNum", "示例机构车库数据展示功能已开启");
        }

        @Override
        public void onScreenFetchStateChanged(ScreenFetchState state) {
        }
    };

    public ParkCallNum() {
        super("park", "freetotal", 1, "park");
        handlerThread.start();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case msgStart: {
                        // Clearing the request and every queued message keeps a single polling
                        // loop alive when msgStart comes from both the listener and the delayed
                        // repost.
                        cancelPendingTask();
                        String query = defaultQuery();
                        String des3Query = DesUtil3DES.encrypt(query);
                        Log.d(logTag, "handleMessage MSG_START 3DES = " + des3Query);
                        // Floor id 0 in the default query asks for the summary of all floors.
                        requestFloorSummary(des3Query);
                    }
                    break;
                    case msgFreeNum: {
                        String query = floorQueryText(floorId);
                        String des3Query = DesUtil3DES.encrypt(query);
                        Log.d(logTag, "handleMessage MSG_FREE_NUM 3DES = " + des3Query);
                        requestSpaceInfo(des3Query);
                    }
                    break;
                    case msgSpaceInfo: {
                        // Data is null when the space request failed. Floors may also be null
                        // after a failed summary; then nothing is published, but the next cycle is
                        // still scheduled.
                        JSONArray data = (JSONArray) msg.obj;
                        if (floors != null) {
                            for (int k = 0; k < floors.length(); k++) {
                                try {
                                    JSONObject tempfloor = floors.getJSONObject(k);
                                    String tempName = tempfloor.getString("floorName");
                                    // Only the entry whose floorName matches the selected floor
                                    // gets the space list under list; the other floors keep just
                                    // their counts.
                                    if (!TextUtils.isEmpty(tempName) && floorName.equals(tempName)) {
                                        tempfloor.put("list", data);
                                        floors.put(k, tempfloor);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            notifyNewCall(floors);
                        }
                        // Reposting after every result, even an empty one, is what keeps the
                        // refresh loop running.
                        handler.sendEmptyMessageDelayed(msgStart, refreshIntervalMs);
                    }
                    break;
                }
            }
        };
    }

    /**
     * Sends the all-floors summary request. An empty query or an outstanding request makes it
     * return without sending, and that ends the cycle, because only the callback posts msgFreeNum.
     */
    private void requestFloorSummary(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        if (pendingRequest != null) {
            return;
        }
        ParkRequest d_largeSelRequest = new ParkRequest("GetFreeSpaceNum", query);
        pendingRequest = d_largeSelRequest.makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
            @Override
            public void onResult(JSONArray resultIn, NetCoreException errIn) {
                final JSONArray result = resultIn;
                final NetCoreException err = errIn;
                // Cleared before the next message is posted, so the following request is not
                // blocked by the guard.
                pendingRequest = null;
                if (err != null) {
                    err.printStackTrace();
                }
                // Errors are only logged: the result, possibly null, replaces floors and the cycle
                // still goes on to the space request.
                floors = null;
                floors = result;
                handler.sendEmptyMessage(msgFreeNum);
            }
        });
    }

    /**
     * Fetches the space list for the selected floor and hands it to the handler as msgSpaceInfo,
     * even when it is null.
     */
    private void requestSpaceInfo(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        if (pendingRequest != null) {
            return;
        }
        ParkRequest d_spacesInfo = new ParkRequest("GetSpaceInfo", query);
        pendingRequest = d_spacesInfo.makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
            @Override
            public void onResult(JSONArray resultIn, NetCoreException errIn) {
                final JSONArray result = resultIn;
                final NetCoreException err = errIn;
                pendingRequest = null;
                if (err != null) {
                    err.printStackTrace();
                }
                final Message msg = new Message();
                msg.what = msgSpaceInfo;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Maps the floor label from the screen name to the id sent to the service; any other label
     * yields 0, which the listener rejects.
     */
    private int floorIdFromName(String name) {
        switch (name) {
            case "B1":return 3;
            case "B2":return 6;
            case "B3":return 5;
            case "B4":return 7;
            case "B5":return 8;
            default: return 0;
        }
    }

    @Override
    protected void onReconfig(JSONObject _config) {

    }

    @Override
    protected void onStartup(JSONObject _config) {
        // Replaying the current screen info right after registering starts polling without waiting
        // for a change event.
        screenManager.addScreenListener(screenListener);
        ScreenInfo info = screenManager.getScreenInfo();
        if (info != null) {
            screenListener.onScreenInfoChanged(info, "");
        }
    }

    @Override
    protected void onTeardown() {
        // Unregistering first stops new msgStart posts; the cancellation then drops the request
        // and any queued step, which ends the loop.
        screenManager.removeScreenListener(screenListener);
        cancelPendingTask();
    }

    private String defaultQuery() {
        return "{\"floorId\":0,\"areaId\":-1}";
    }

    /**
     * For example, floorId 6 gives {"floorId":6,"areaId":-1}.
     */
    private String floorQueryText(int floorId) {
        return "{\"floorId\":" + floorId + ",\"areaId\":-1}";
    }

    /**
     * It also removes every queued message, including the delayed msgStart, so it stops the
     * refresh loop as well as the request.
     */
    private void cancelPendingTask() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        handler.removeCallbacksAndMessages(null);
    }
}
