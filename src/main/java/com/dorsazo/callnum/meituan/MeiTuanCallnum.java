/*
 * Call-number module that starts either a call feed or a menu feed, depending on the screen's
 * name. Startup and reconfig both run onInit; reconfig first tears down. onInit needs a non-empty
 * root token and a store id, and reports each step to MeiTuanSession under codes 273, 274 and 512.
 * It then attaches one listener and starts the matching manager. Both listeners turn manager
 * output into module state changes and new-call notifications.
 */
package com.dorsazo.callnum.meituan;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.meituan.call.MeiTuanCallManager;
import com.dorsazo.callnum.meituan.menu.MeiTuanMenuManager;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import app.screen.ScreenClient2;

public class MeiTuanCallnum extends CallnumModule {

    private final String TAG = "MeiTuanCallnum";

    public MeiTuanCallnum() {
        super("meituan", "waitready", 1, "meituan_call");
    }

    /**
     * Singleton client read on each onInit for config and screen info.
     */
    private final ScreenClient2 mScreenClient = ScreenClient2.getInstance();

    @Override
    protected void onReconfig(JSONObject newConfig) {
        // Stopping first means the managers and listeners from the old config are removed before
        // onInit starts them again with the new one.
        onTeardown();
        onInit(newConfig);
    }

    @Override
    protected void onStartup(JSONObject config) {
        onInit(config);
    }

    @Override
    protected void onTeardown() {
        // Stops and detaches both managers whatever the screen type, because the module keeps no
        // record of which one onInit started.
        MeiTuanCallManager.get().onStop();
        MeiTuanCallManager.get().removeOpenAPIListener(meiTuanListener);
        MeiTuanMenuManager.getInstance().onStop();
        MeiTuanMenuManager.getInstance().removeMenuListener(meiTuanMenuListener);
    }

    private void onInit(JSONObject config){
        ConfigInfo configInfo = mScreenClient.getConfigInfo();
        if(configInfo == null) return;
        JSONObject object = configInfo.get("partroot_token");
        String rootToken = null;
        if(object != null) {
            // Stays null when the partroot_token entry is absent.
            rootToken = object.optString("partroot_token", "");
        }
        // TextUtils.isEmpty treats null as empty, so a missing or blank token ends init with no
        // status sent.
        if(!TextUtils.isEmpty(rootToken)){
            MeiTuanSession.get().notifySuccess(273, rootToken);
        }else return;
        // The config's entityid takes priority; the shop_info partner_storeid is read only when
        // entityid is blank.
        String storeId = config.optString("entityid");
        if(TextUtils.isEmpty(storeId)) {
            JSONObject shopInfo = configInfo.get("shop_info");
            if(shopInfo != null) storeId = shopInfo.optString("partner_storeid", "");
        }
        if(!TextUtils.isEmpty(storeId)) {
            MeiTuanSession.get().notifySuccess(274, storeId);
        } else {
            // Reports the missing store id with an empty message and stops before any manager
            // starts.
            MeiTuanSession.get().notifyError(274, "");
            return;
        }
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        // Returns without starting anything, even though token and store id were already reported.
        if(screenInfo == null) return;
        // The screen name decides whether this screen shows calls or the menu
        if (screenInfo.getName().contains("call")) {
            MeiTuanSession.get().notifySuccess(512, screenInfo.getName());
            MeiTuanCallManager.get().addOpenAPIListener(meiTuanListener);
            MeiTuanCallManager.get().onStart(storeId,rootToken);
        } else if (screenInfo.getName().contains("menu")) {
            MeiTuanSession.get().notifySuccess(512, screenInfo.getName());
            MeiTuanMenuManager.getInstance().addMenuListener(meiTuanMenuListener);
            MeiTuanMenuManager.getInstance().onStart(storeId,rootToken);
        } else {
            // A name with neither word is reported under 512 and starts no manager.
            MeiTuanSession.get().notifyError(512, screenInfo.getName());
        }
    }

    /**
     * The int status is ignored; only the message is forwarded, always at info level.
     */
    private final MeiTuanCallManager.MeiTuanListener meiTuanListener = new MeiTuanCallManager.MeiTuanListener() {
        @Override
        public void onStatusMessage(int status, String message) {
            notifyStateChange(Status.info(message));
        }

        @Override
        public void showCallData(JSONArray callList) {
            notifyNewCall(callList);
        }
    };

    private final MeiTuanMenuManager.MeiTuanMenuListener meiTuanMenuListener = new MeiTuanMenuManager.MeiTuanMenuListener() {
        @Override
        public void onStatusMessage(int status, String message) {
            notifyStateChange(Status.info(message));
        }

        @Override
        public void showMenuData(JSONArray menuList) {
            // Menu rows go out through the same notifyNewCall path as call lists.
            notifyNewCall(menuList);
        }
    };


}
