/*
 * Drives a token-gated menu polling loop on the presenter's handler. A token check queues either a
 * login or a menu fetch. A login success stores the token and checks again, and each menu response
 * schedules the next check 300 seconds later (30 seconds after a failed login). At start, saved
 * menu records are pushed to the display so something shows before the network answers. New menus
 * are compared with the last one, put into the shared emptyJson with error_code 200, saved through
 * menuStorage and sent with notifyMenuData; at most one menu request and one auth request are in
 * flight.
 */
package com.dorsazo.callnum.shuyi.menu;

import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import app.callnum.presenter.CallNumPresenter;
import app.util.Logger;
import app.util2.PosOpenApiPrefs;

import com.google.gson.Gson;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.hukupos.bean.ShuYiTokenData;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 设备读取中台的数据
 */
public class NewRenteRenHelper extends CallNumPresenter {

    /**
     * Parses the stored token JSON into ShuYiTokenData for the expiry check.
     */
    private final Gson gson2 = new Gson();
    private final String logTag = "ShuYiNewPOSHelper";
    private String brandName;
    /**
     * Pending menu fetch, nulled when its response arrives so a later fetch knows there is nothing
     * to cancel.
     */
    private CancelableTask menuRequest;
    private CancelableTask authRequest;
    /**
     * Last menu pushed to the display; isSameData compares against it so unchanged polls skip
     * storage and display updates. It starts null.
     */
    private JSONArray lastMenu;

    /**
     * Handler message codes dispatched by onMessage; MSG_GET_MENU carries the token string in obj.
     */
    private final int MSG_GET_MENU = 32;
    private final int MSG_LOGIN = 33;
    private final int MSG_TOKEN_CHECK = 34;

    /**
     * Set by start2 and cleared by stop; fetchShopItems does nothing while it is empty or null.
     */
    private String storeId;

    /**
     * Callback for menuStorage.getAllRecordsAsync in start2; it shows the saved menu only when a
     * record exists and its JSON array is non-empty.
     */
    private void onRecordsLoaded(MenuRecord record) {
        try {
            if (record != null && record.json.length() != 0) {
                emptyJson.put("menu", record.json);
                emptyJson.put("error_code", 200);
                // The order key is only set here; parseMenu leaves whatever order value emptyJson
                // already holds.
                emptyJson.put("order", new JSONArray());
                JSONArray result = new JSONArray();
                result.put(emptyJson);
                notifyStatus(1100, (brandName + "云平台启动完成，已将设备的历史菜品数据更新到动态模板，正在获取青禾中台最新的菜品数据"));
                notifyMenuData(result);
            }
        } catch (JSONException e1) {
            Logger.errorFormat(logTag, "getAllRecordsAsync ~ error:", e1);
        }
    }

    /**
     * menuRequest is cleared first, then the next token check is rescheduled 300 seconds out
     * whether or not the call failed, which keeps the polling loop alive.
     */
    private void onMenuResponse(JSONArray result, NetCoreException netError) {
        menuRequest = null;
        handler.removeMessages(MSG_TOKEN_CHECK);
        handler.sendEmptyMessageDelayed(MSG_TOKEN_CHECK, 300 * 1000);
        if (netError != null) {
            Logger.errorFormat(logTag, "menuApi ~ error:", netError);
            // Prefers the server's message field and falls back to the exception text when that
            // field is empty.
            if (!TextUtils.isEmpty(netError.message)) {
                notifyStatus(11106, (brandName + "中台的菜品数据接口获取失败：" + netError.message));
            } else {
                notifyStatus(11106, (brandName + "中台的菜品数据接口获取失败：" + netError.getMessage()));
            }
        } else {
            notifyOnline(true);
            parseMenu(result);
        }
    }

    /**
     * On failure the whole check is retried after 30 seconds. On success the raw login result is
     * stored as the token JSON and checked at once, which queues the menu fetch if the new token
     * is still valid.
     */
    private void onAuthResponse(String result, NetCoreException netError) {
        authRequest = null;
        if (netError != null) {
            if (!TextUtils.isEmpty(netError.message)) {
                notifyStatus(11106, brandName + "中台的校验信息获取失败：" + netError.message);
            } else {
                notifyStatus(11106, brandName + "中台的校验信息获取失败：" + netError.getMessage());
            }
            handler.removeMessages(MSG_TOKEN_CHECK);
            handler.sendEmptyMessageDelayed(MSG_TOKEN_CHECK, 30 * 1000);
        } else {
            PosOpenApiPrefs.setToken(result);
            checkToken();
        }
    }

    /**
     * Returns silently without a token or store. Otherwise it cancels any pending fetch, so only
     * the newest request is kept in menuRequest.
     */
    private void fetchShopItems(String token) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(storeId)) {
            return;
        }
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        // Only the first four characters of the shop name are sent, and only when all four are
        // ASCII letters or digits.
        String shopName = extractAlnumPrefix(getShopName());
        // Runs on App.getApiTask() with no retries; repetition comes from the 300-second token
        // check scheduled in onMenuResponse.
        menuRequest = new NewPosOpenMenuApi("https://scrm-ids-gw.brand.example/api/item-third/shopLib/item/getShopItemsByShopAndChannelCode",
                storeId, token, getScreenId(), shopName).makeRequest((apirequest.ResultCallback<JSONArray, NetCoreException>) this::onMenuResponse
                , App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    /**
     * An empty array leaves the display and lastMenu untouched. The success status is sent before
     * the duplicate check, so it repeats on every non-empty poll, while storage and display change
     * only when the data differs.
     */
    private void parseMenu(JSONArray shopItems) {
        if (shopItems.length() == 0) {
            return;
        }
        notifyStatus(1100, "云屏设备访问青禾云平台成功，POS的售罄和价格显示功能正在运行中...,若不显示数据或者价格错误，请联系技术人员检查模板！");
        if (isSameData(shopItems, lastMenu)) {
            return;
        }
        lastMenu = shopItems;
        try {
            emptyJson.put("menu", shopItems);
            emptyJson.put("error_code", 200);
            JSONArray result = new JSONArray();
            result.put(emptyJson);
            // Saved under a fixed name through addUpdateRecord so the next start can show it
            // through onRecordsLoaded.
            MenuRecord newRecord = new MenuRecord("hllDataServer", shopItems);
            menuStorage.addUpdateRecord(newRecord);
            notifyMenuData(result);
        } catch (JSONException e) {
            Logger.errorFormat(logTag, "parseMenu ~ error:", e);
        }
    }

    /**
     * Replaces any pending login; the result arrives in onAuthResponse.
     */
    private void login() {
        if (authRequest != null) {
            authRequest.cancel();
            authRequest = null;
        }
        authRequest = new NewPosShuYiTokenApi("https://scrm-ids-gw.brand.example/api/auth/auth/login")
                .makeRequest((apirequest.ResultCallback<String, NetCoreException>) this::onAuthResponse);
    }

    /**
     * The token JSON holds timestamp and expireIn in seconds. With timestamp 1000 and expireIn
     * 7200, the token counts as expired once the clock passes 8200. An expired or not yet fetched
     * token leads to login; otherwise a fetch is queued with it.
     */
    private void checkToken() {
        String toke = PosOpenApiPrefs.getToken();
        ShuYiTokenData tokenData = gson2.fromJson(toke, ShuYiTokenData.class);
        // A null parse result gives an expiry of 0, earlier than any current time, so login is
        // queued.
        long expireTimestamp = tokenData == null ? 0 : tokenData.expireIn + tokenData.timestamp;
        // Divided by 1000 so the clock is in seconds, matching timestamp and expireIn.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        Logger.warn(logTag, "tokenCheck() tokenData = " + tokenData + "\n expireTimestamp = " + expireTimestamp + " , currentTimestamp = " + currentTimestamp);
        if (expireTimestamp < currentTimestamp) {
            // Removing pending copies before sending keeps repeated checks from stacking several
            // logins or fetches.
            handler.removeMessages(MSG_LOGIN);
            handler.sendEmptyMessage(MSG_LOGIN);
        } else {
            handler.removeMessages(MSG_GET_MENU);
            java.lang.Object msg = handler.obtainMessage(MSG_GET_MENU, tokenData.token);
            handler.sendMessage((android.os.Message) msg);
        }
    }

    /**
     * Examples: "AB12Shop" gives "AB12", "A-12xyz" gives "", and null or anything shorter than
     * four characters gives "".
     */
    public String extractAlnumPrefix(String str) {
        if (str == null || str.length() < 4) {
            return "";
        }
        String prefix = str.substring(0, 4);
        if (prefix.matches("[a-zA-Z0-9]+")) {
            return prefix;
        } else {
            return "";
        }
    }

    @Override
    public void onMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_GET_MENU:
                fetchShopItems((String) msg.obj);
                break;
            case MSG_LOGIN:
                login();
                break;
            case MSG_TOKEN_CHECK:
                checkToken();
                break;
        }
    }

    @Override
    protected void onNetworkConnected() {
        handler.removeMessages(MSG_TOKEN_CHECK);
        handler.sendEmptyMessage(MSG_TOKEN_CHECK);
    }

    @Override
    protected void onNetworkDisconnected() {
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        if (authRequest != null) {
            authRequest.cancel();
            authRequest = null;
        }
        handler.removeMessages(MSG_TOKEN_CHECK);
    }

    @Override
    protected void onConfigUpdated(ConfigInfo configInfo) {

    }

    @Override
    public void start2(String fromStatus, String storeId) {
        super.start2(fromStatus, storeId);
        this.storeId = storeId;
        Logger.debug(logTag, "start() storeId = " + storeId);
        if (!isMenu()) {
            return;
        }
        brandName = "青禾";
        lastState = "https://test-scrm.brand.example/yundt-saas-gateway/api/ids-gw/";
        notifyStatus(1100, brandName + "云平台启动完成，正在请求数据接口");
        // Saved records are shown first; the live loop starts right after through
        // onNetworkConnected.
        menuStorage.getAllRecordsAsync(this::onRecordsLoaded);
        onNetworkConnected();
    }

    @Override
    public void stop() {
        super.stop();
        onNetworkDisconnected();
        storeId = null;
    }
}
