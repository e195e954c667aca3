/*
 * Polls a menu API on a fixed interval and pushes changed menus to registered listeners. start()
 * stores the config, replays the saved menu record and schedules the first poll 500 ms later. Each
 * refreshMessage on the main-looper handler runs requestMenu, and each response schedules the next
 * poll, so polling goes on until stop() removes the pending message. A successful network status
 * callback triggers a poll at once. Every delivery wraps the shared menuPayload object, so its
 * menu and error_code fields hold whatever the last callback wrote.
 */
package com.dorsazo.callnum.tcslpos;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.util3.JsonCompare;

import com.dorsazo.callnum.core.MenuRecordStore;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.tcslpos.bean.TCSLBean;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager {
    private final String tag = getClass().getSimpleName();
    private final String menuKey = "menu";
    private final String errorCodeKey = "error_code";
    private final int badRequestCode = 400;
    private final int okCode = 200;
    private final String menuTag = "tcsl_pos_menu";
    /**
     * Used only as the delay before the next poll: 5 × 60 × 1000 = 300000 ms.
     */
    private final int requestTimeoutMs = 5 * 60 * 1000; //5分钟
    /**
     * Message code that the handler turns into requestMenu(); stop() removes pending messages by
     * this code.
     */
    private final int refreshMessage = 0x113;

    private final Handler handler;

    private TCSLBean menuConfig;
    /**
     * Non-null while a request is in flight; requestMenu starts no new request until
     * onMenuResponse or stop() clears it.
     */
    private CancelableTask request = null;
    /**
     * Reused for every delivery and changed in place; the arrays handed to listeners hold this
     * same object.
     */
    private final JSONObject menuPayload = new JSONObject();
    private final NetworkMonitor.NetworkListener statusCallback;
    private final List<MenuListener> listeners;
    private final NetworkMonitor loginManager;
    private final MenuRecordStore recordStore;
    /**
     * Deep copy of the last network menu delivered, compared against each response so unchanged
     * menus are not sent again; null until the first delivery.
     */
    private JSONArray lastMenuJson;

    private MenuManager() {
        loginManager = NetworkMonitor.getInstance();
        statusCallback = this::onRequestResult;
        listeners = new ArrayList<>();
        recordStore = new MenuRecordStore(menuTag);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == refreshMessage) {
                    requestMenu();
                }
            }
        };
        // Registered in the constructor, so status callbacks arrive even before start(); a poll
        // they trigger does nothing while menuConfig is null.
        loginManager.addListener(statusCallback);
    }

    public static MenuManager getInstance() {
        return MenuManager.SingletonHolder.instance;
    }

    /**
     * The holder class creates the singleton only when getInstance() first touches it, and JVM
     * class initialization makes that happen once.
     */
    private abstract static class SingletonHolder {
        public static MenuManager instance = new MenuManager();
    }

    private void onMenuResponse(JSONArray menuArray, NetCoreException exception) {
        request = null;
        // Scheduled before the error check, so a failed poll is still followed by the next one
        // after the interval.
        handler.sendEmptyMessageDelayed(refreshMessage, requestTimeoutMs);
        if (exception != null) {
            exception.printStackTrace();
            notifyStatus(13101, "天财商龙(吾享平台)[菜单]功能模块正在运行，请求菜单数据接口异常：error = " + exception.message);
            return;
        }
        // Null or empty results, and responses that arrive while disconnected, are dropped without
        // touching the stored menu.
        if (menuArray != null && menuArray.length() != 0 && loginManager.isConnected()) {
            if (!JsonCompare.equalsArray(lastMenuJson, menuArray)) {
                try {
                    // Copied through a toString and parse round trip, so later changes to
                    // menuArray cannot alter the comparison baseline.
                    lastMenuJson = new JSONArray(menuArray.toString());
                    menuPayload.put(menuKey, menuArray);
                    menuPayload.put(errorCodeKey, okCode);
                    // Listeners get a one-element array whose element is menuPayload, e.g. [{menu:
                    // [...], error_code: 200}].
                    JSONArray menu = new JSONArray();
                    menu.put(menuPayload);
                    MenuRecord menuRecord = new MenuRecord(menuTag, menuArray);
                    recordStore.save(menuRecord);
                    notifyMenuData(menu);
                    notifyStatus(13102, "天财商龙(吾享平台)[菜单]功能模块的售罄功能正在运行中...,若不显示数据，请联系技术人员检查模板！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On success, marks the payload OK and polls at once rather than waiting for the timer. On
     * failure, only sets error_code to 400, which listeners see with the next delivery.
     */
    private void onRequestResult(boolean isOK, String message, String status) {
        try {
            if (isOK) {
                menuPayload.put(errorCodeKey, okCode);
                handler.sendEmptyMessage(refreshMessage);
            } else {
                menuPayload.put(errorCodeKey, badRequestCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays the menu saved by recordStore without setting lastMenuJson, so the first network
     * response is delivered even if it equals the saved menu.
     */
    private void onRecordChanged(MenuRecord menuRecord) {
        try {
            if (menuRecord != null && menuRecord.json.length() != 0) {
                menuPayload.put(menuKey, menuRecord.json);
                menuPayload.put(errorCodeKey, okCode);
                JSONArray menus = new JSONArray();
                menus.put(menuPayload);
                notifyMenuData(menus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestMenu() {
        // When this skips, nothing schedules another poll; only onMenuResponse, start() or a
        // successful status callback starts the chain again.
        if (request == null && menuConfig != null && !TCSLBean.EMPTY.equals(menuConfig)) {
            TCSLMenuApi requestApi = new TCSLMenuApi(menuConfig);
            request = requestApi.makeRequest((apirequest.ResultCallback<JSONArray, NetCoreException>) this::onMenuResponse, App.getApiTask(), ApiRequest.getNO_RETRY());
        }
    }

    private void notifyMenuData(JSONArray array) {
        for (MenuListener callback : listeners) {
            callback.showMenuData(array);
        }
    }

    private void notifyStatus(int status, String message) {
        for (MenuListener listener : listeners) {
            listener.onStatusMessage(status, message);
        }
    }

    /**
     * Null is ignored, but duplicates are not, so a listener added twice is notified twice.
     */
    public void addListener(MenuListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(MenuListener listener) {
        listeners.remove(listener);
    }

    public void start(TCSLBean bean) {
        // A null or EMPTY bean leaves the manager unchanged.
        if (bean != null && !TCSLBean.EMPTY.equals(bean)) {
            menuConfig = bean;
            Logger.debug(tag, "onStart() " + menuConfig);
            recordStore.load(this::onRecordChanged);
            notifyStatus(13100, "天财商龙(吾享平台)[菜单]功能启动完成，正在请求菜单价格数据");
            // Only the first poll is scheduled here; each later one comes from onMenuResponse.
            handler.sendEmptyMessageDelayed(refreshMessage, 500);
        }
    }

    /**
     * Cancels the request in flight and any pending poll and clears the config. The listeners and
     * last menu are kept.
     */
    public void stop() {
        menuConfig = null;
        if (request != null) {
            request.cancel();
            request = null;
        }
        handler.removeMessages(refreshMessage);
    }

    public interface MenuListener {
        void showMenuData(JSONArray array);

        void onStatusMessage(int code, String status);
    }

}
