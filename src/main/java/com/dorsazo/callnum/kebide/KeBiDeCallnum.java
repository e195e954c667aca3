/*
 * Polls the order service for this screen's desk and tells the player whether the desk has a live
 * order. onStartup and onReconfig run onInit, which reads the app id and the desk from the screen
 * name and then schedules onApply. Each onApply refreshes the signed request in keBiDeData, sends
 * it, and reschedules itself. A good reply goes to sendData2Player, which filters the orders,
 * broadcasts a play or stop state and passes the matches to notifyNewCall. cancelPendingTask stops
 * both the pending poll and the in-flight request.
 */
package com.dorsazo.callnum.kebide;

import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PooledEmptyArgs;
import app.message.PoolableObject;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import app.screen.ScreenClient2;
import com.dorsazo.data.ScreenInfo;
import app.util.Logger;

import apirequest.ResultCallback;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.net.NetCoreException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeBiDeCallnum extends CallnumModule {
    private final String TAG = "KeBiDeCallnum";

    /**
     * orderStatusOKBool accepts the codes 1, 5, 7, 8, 10 and 11, that is STATUS_GET_TO,
     * STATUS_IS_SET, STATUS_SELECTED, STATUS_RESERVED, STATUS_LOCKED and STATUS_RANKING.
     */
    private final int STATUS_FREE = 0;
    private final int STATUS_GET_TO = 1;
    private final int STATUS_UNDO_ORDER = 2;
    private final int STATUS_TURN_TABLE = 3;
    private final int STATUS_IS_SET = 5;
    private final int STATUS_SUCCESS = 6;
    private final int STATUS_SELECTED = 7;
    private final int STATUS_RESERVED = 8;
    private final int STATUS_BREAK_A_CONTRACT = 9;
    private final int STATUS_LOCKED = 10;
    private final int STATUS_RANKING = 11;
    private final int STATUS_UNDO_RESERVED = 12;

    /**
     * Shared runner that CallFactory.newObjectTask wraps so that a posted task calls onApply on
     * the given instance. The PoolableObject overload casts its argument and forwards it.
     */
    private static final ObjectRunner onApply = new ObjectRunner(KeBiDeCallnum.class, "onApply") {
        @Override
        public Object run(Object o, PoolableObject arg) {
            return run(o, (PooledEmptyArgs) arg);
        }

        @Override
        public Void run(Object o, PooledEmptyArgs poolableEmptyArgs) {
            ((KeBiDeCallnum) o).onApply();
            return null;
        }
    };
    private Gson gson = new Gson();
    /**
     * Handles of the in-flight request and of the next scheduled poll. cancelPendingTask cancels
     * both and clears them.
     */
    private CancelableTask keBiDeApi;
    private CancelableTask applyTask;

    /**
     * Rebuilt on every sendData2Player call so that it holds only the orders matching this
     * screen's desk.
     */
    private ResponseData cacheData = new ResponseData();
    /**
     * One request object reused for every poll. updateData overwrites all its fields before each
     * send.
     */
    private KeBiDeData keBiDeData = new KeBiDeData();
    private String appId;
    private String areaName;
    private String deskName;
    private final MessageLoop mBgLoop = App.getBgTask();
    private final ScreenClient2 mScreenClient;
    private final String ACTION_HARDWARE_ACTION = "com.dorsazo.hardware.SEND_TPL_PLAY_OR_STOP";

    public KeBiDeCallnum() {
        super("kebide", "waitready", 1 , "kebide_call");
        mScreenClient = ScreenClient2.getInstance();
    }

    /**
     * Takes appId from "entityid", then area and desk from a screen name of the form
     * kbd#area#desk. Polling starts only if every check passes. Example: "kbd#A#12" gives areaName
     * "A" and deskName "12", while "abc#A#12" or "kbd#A" stop here.
     */
    private void onInit(JSONObject extraJson) {
        String appid = extraJson.optString("entityid");
        if (TextUtils.isEmpty(appid)) {
            return;
        }

        this.appId = appid;

        ScreenInfo info = mScreenClient.getScreenInfo();
        String screenName = info == null ? null : info.getName();
        Logger.debug(TAG, "screenName = " + screenName + ", appId = " + appid);
        if (screenName == null) {
            return;
        }
        String[] screenInfo = screenName.split("#");
        if (screenInfo.length < 3) {
            return;
        }
        if (!"kbd".equals(screenInfo[0])) {
            return;
        }
        Logger.debug(TAG, "客必得免打扰功能开启功能已开启");
        this.areaName = screenInfo[1];
        this.deskName = screenInfo[2];

        Logger.debug(TAG, "ScreenName-> areaName = " + areaName + " , deskName = " + deskName);
        applyDelayed(0);
    }

    @Override
    protected void onStartup(JSONObject extraJson) {
        onInit(extraJson);
    }


    @Override
    protected void onReconfig(JSONObject extraJson) {
        // Cancel before re-init so the old poll loop stops; otherwise the new applyDelayed(0)
        // would start a second loop next to it.
        cancelPendingTask();
        onInit(extraJson);
    }

    @Override
    protected void onTeardown() {
        cancelPendingTask();
    }

    /**
     * Poll period in milliseconds, passed to applyDelayed as an int.
     */
    private static final long COOLDOWN = 60000;

    /**
     * Replaces applyTask with the new handle, so cancelPendingTask always reaches the poll that
     * runs next.
     */
    private void applyDelayed(int delayMs) {
        applyTask = App.getMainTask().postDelayed(CallFactory.newObjectTask(onApply, this), delayMs);
    }

    /**
     * One poll: refresh the signed fields, send the request, and schedule the next poll COOLDOWN
     * later whatever the result, so polls repeat every 60 seconds until cancelled. The callback
     * acts only on a reply with code 0 and a "data" object. Errors, null text and unparsable JSON
     * are dropped, and the next poll tries again.
     */
    private void onApply() {

        updateData();


        keBiDeApi = new KeBiDeApi(keBiDeData).makeRequest(new ResultCallback<String, NetCoreException>() {
            @Override
            public void onResult(String json, NetCoreException error) {
                if (error != null) {
                    Logger.debug(TAG, "[KeBiDeApi] onResult() Error ->  " + error.toString());
                    return;
                }
                Logger.debug(TAG, "[KeBiDeApi] Ok -> " + json);

                if (json == null) {
                    return;
                }

                JSONObject jsonObject = null;
                int resultCode;
                JSONObject dataJO = null;

                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null) {
                    return;
                }
                resultCode = jsonObject.optInt("code");
                dataJO = jsonObject.optJSONObject("data");
                if (resultCode == 0 && dataJO != null) {
                    JSONObject finalDataJO = dataJO;
                    ResponseData responseData = gson.fromJson(finalDataJO.toString(), ResponseData.class);
                    sendData2Player(responseData);
                }
            }
        });

        applyDelayed((int) COOLDOWN);
    }

    private void cancelPendingTask() {
        if (applyTask != null) {
            applyTask.cancel();
            applyTask = null;
        }
        if (keBiDeApi != null) {
            keBiDeApi.cancel();
            keBiDeApi = null;
        }
    }

    /**
     * Asks for page 1 of up to 100 orders for today's date, with intraday 1. The signature is the
     * MD5 of appId followed by the timestamp in seconds, so both are refreshed together on each
     * poll.
     */
    private void updateData() {
        KeBiDeData.DataBean dataBean = new KeBiDeData.DataBean();
        dataBean.pageindex = 1;
        dataBean.pagesize = 100;
        dataBean.intraday = 1;
        dataBean.mealTimeDay = SignUtil.getTimeStr();

        keBiDeData.appid = this.appId;
        keBiDeData.timestamp = SignUtil.getTimestamp();
        keBiDeData.signature = SignUtil.getSign(this.appId, keBiDeData.timestamp);
        keBiDeData.data = dataBean;
    }

    /**
     * Keeps each order that has a desk matching areaName and deskName with an accepted status,
     * then tells the player whether any order matched and sends the matches on. A null reply or
     * list returns with no broadcast, so the player keeps its last state.
     */
    private void sendData2Player(final ResponseData responseData) {
        if (responseData == null || responseData.datalist == null) {
            return;
        }
        cacheData = new ResponseData();
        boolean hasCall = false;

        for (ResponseData.DatalistBean datalist : responseData.datalist) {
            // mealTime and the current time are both in seconds. An unparsable mealTime becomes 0.
            long mealTime = KeBiDeUtils.getTimestamp(datalist.mealTime) / 1000;
            long timeLimit = System.currentTimeMillis() / 1000 + 60 * 90;
            long lastMealTime = System.currentTimeMillis() / 1000;
            // The test below reduces to: skip when orderStatus is not 1 and the meal lies outside
            // the window from 5 hours past (18000 s) to 90 minutes ahead (5400 s). Example: a meal
            // 2 hours ahead (7200 s > 5400 s) is skipped unless its status is 1, and a meal 1 hour
            // ago is kept. A mealTime of 0 always falls outside the window.
            int orderStatus = datalist.orderStatus;

            // Skip orders that are neither pending nor within the meal time window
            if (((mealTime <= timeLimit && lastMealTime - mealTime <= 60 * 60 * 5) || orderStatus != 1)
                    && (mealTime > timeLimit || lastMealTime - mealTime > 60 * 60 * 5)) {
                continue;
            }

            if (datalist.deskList == null) {
                continue;
            }

            for (ResponseData.DatalistBean.DeskListBean deskListBean : datalist.deskList) {
                if (TextUtils.equals(areaName, deskListBean.areaName) &&
                        TextUtils.equals(deskName, deskListBean.deskName)){
                    // The desk status is text and is parsed as a decimal int.
                    int orderStatus_desk = Integer.parseInt(deskListBean.orderStatus);


                    Log.d(TAG, "sendData2Player() deskBean = " + deskListBean.toString());

                    if (orderStatusOKBool(orderStatus_desk)) {
                        hasCall = true;
                        cacheData.datalist.add(datalist);
                        // Each order is added at most once, even if several of its desks match.
                        break;
                    }
                }
            }

        }
        // With no match, including an empty list, the player is told to stop and notifyNewCall is
        // not called.
        if (!hasCall || cacheData == null) {
            sendBroadcast(false);
            return;
        }

        sendBroadcast(true);

        // The matches go out as a one-element array holding the whole cacheData object, with its
        // datalist inside.
        String json = gson.toJson(cacheData);
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject(json);
            jsonArray.put(jsonObject);
            Logger.debug(TAG, "send2Player jsonObject = " + jsonArray.toString());

            notifyNewCall(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // 播放器播放状态
    private void sendBroadcast(boolean stateBool) {
        Logger.debug(TAG, "sendBroadcast() To Player stateBool = " + stateBool);
        // Broadcasts ACTION_HARDWARE_ACTION with the boolean extra "stateBool": true when this
        // desk has a matching order, false otherwise.
        Intent intent = new Intent();
        intent.putExtra("stateBool", stateBool);
        intent.setAction(ACTION_HARDWARE_ACTION);
        App.requireContext().sendBroadcast(intent);
    }

    private boolean orderStatusOKBool(final int orderStatus) {
        // Any other code, such as 0 or 2, means the desk is not shown as called.
        return (1 == orderStatus
                || 5 == orderStatus
                || 7 == orderStatus
                || 8 == orderStatus
                || 10 == orderStatus
                || 11 == orderStatus);
    }

}
