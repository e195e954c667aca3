/*
 * Runs a menu module that picks a store config, starts the shared ShuaiShowManager poller with it
 * and relays what the poller reports. On startup or reconfig, init builds a config from the screen
 * client's rootgroup_info entry plus the entityid field. It falls back to the copy saved by
 * ShuaiShouSPUtil, and saves the remote config whenever it differs from that copy. Polling starts
 * only on screens whose name contains "menu". The listener turns manager menus into notifyNewCall
 * calls and manager messages into info statuses.
 */
package com.dorsazo.callnum.shuaishoupos;

import android.text.TextUtils;

import app.screen.ScreenClient2;
import app.util.Logger;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.shuaishoupos.bean.ShuaiShouConfig;
import com.dorsazo.callnum.shuaishoupos.utils.ShuaiShouSPUtil;
import com.dorsazo.data.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuaiShouCallnum extends CallnumModule {

    private final String TAG = ShuaiShouCallnum.class.getSimpleName();
    private final ScreenClient2 mScreenClient = ScreenClient2.getInstance();

    private final Gson mGson = new Gson();

    private final String TYPE_ROOT_GROUP_INFO        = "rootgroup_info";
    private final String TYPE_PARTNER_ROOT_STORE_ID  = "partner_rootstoreid";
    private final String TYPE_PARTNER_ROOT_APP_ID    = "partner_appid";
    private final String TYPE_PARTNER_ROOT_APP_KEY   = "partner_appkey";


    public ShuaiShouCallnum() {
        super("shuaishoupos", "waitready", 1, "shuaishoupos_call");
    }

    @Override
    protected void onStartup(JSONObject jsonObject) {
        init(jsonObject);
    }

    @Override
    protected void onReconfig(JSONObject jsonObject) {
        // Teardown first removes the listener and stops polling, so init never leaves a second
        // copy of openAPIListener registered or an old config running.
        onTeardown();
        init(jsonObject);
    }

    @Override
    protected void onTeardown() {
        // ShuaiShowManager.get() returns one shared instance, so this stops its polling and clears
        // its config, while any other registered listeners stay.
        openAPIManager.removeMenuListener(openAPIListener);
        openAPIManager.onStop();
    }

    private void init(JSONObject jsonObject) {
        // Without screen info the name check below cannot run, so nothing starts; an empty
        // entityid also stops here, before any status is posted.
        if (mScreenClient.getScreenInfo() == null){
            return;
        }
        String entityId = jsonObject.optString("entityid");
        if (TextUtils.isEmpty(entityId)){
            return;
        }
        // Screens whose name lacks "menu" leave the module idle.
        if (mScreenClient.getScreenInfo().getName().contains("menu")) {
            ShuaiShouConfig config = contrastApiConfig(parserApiConfig(jsonObject),parserLocalConfig());
            Logger.info(TAG, "onReconfig config = " + config);
            // A null or EMPTY config means neither the remote nor the saved settings were usable,
            // so no listener is added and nothing starts.
            if (config != null && !ShuaiShouConfig.EMPTY.equals(config)) {
                notifyStateChange(Status.info("甩手掌柜[菜单]功能模块云平台参数已配置，正在启动..."));
                openAPIManager.addMenuListener(openAPIListener);
                openAPIManager.onStart(config);
            }
        }
    }

    /**
     * Prefers the remote config and saves it as JSON when it differs from the stored one, so a
     * later start without remote settings can fall back to it; e.g. remote null and stored {appid
     * A, key K, store S} returns the stored copy. Both null gives null.
     */
    private ShuaiShouConfig contrastApiConfig(ShuaiShouConfig api, ShuaiShouConfig local){

        if (api != null) {
            if (!api.equals(local)) {
                ShuaiShouSPUtil.saveRootId(mGson.toJson(api));
            }
            return api;
        }else if (local != null){
            return local;
        }else {
            return null;
        }
    }

    private ShuaiShouConfig parserApiConfig(JSONObject jsonObject){
        // rootgroup_info may be absent, in which case the id and key stay null and fail the
        // emptiness check below.
        JSONObject object = mScreenClient.getConfigInfo().get(TYPE_ROOT_GROUP_INFO);
        String rootAppId = object == null ? null : object.optString(TYPE_PARTNER_ROOT_APP_ID, "");
        String rootAppKey = object == null ? null : object.optString(TYPE_PARTNER_ROOT_APP_KEY, "");
        String storeId = jsonObject.optString("entityid");
        if (TextUtils.isEmpty(rootAppId)
                || TextUtils.isEmpty(rootAppKey)
                || TextUtils.isEmpty(storeId)){
            // This status is posted even when contrastApiConfig then goes on with a saved config.
            notifyStateChange(Status.info("甩手掌柜[菜单]功能模块未配置APPID,APPKEY或者门店ID，请检查!"));
            return null;
        }
        return new ShuaiShouConfig( rootAppId, rootAppKey, storeId);
    }

    /**
     * Returns the config last saved by contrastApiConfig, or null when none is stored or it parses
     * to EMPTY.
     */
    private ShuaiShouConfig parserLocalConfig(){
        String json = ShuaiShouSPUtil.getRootId();
        if (!TextUtils.isEmpty(json)){
            ShuaiShouConfig config = mGson.fromJson(json,ShuaiShouConfig.class);
            if (config != null && !ShuaiShouConfig.EMPTY.equals(config)){
                return config;
            }else {
                return null;
            }
        }else {
            return null;
        }
    }

    private final ShuaiShowManager openAPIManager = ShuaiShowManager.get();

    /**
     * Bridges manager events to this module: the int state code is dropped and every message
     * becomes an info status.
     */
    ShuaiShowManager.ShuaiShouMenuListener openAPIListener = new ShuaiShowManager.ShuaiShouMenuListener() {
        @Override
        public void onStatusMessage(int state, String message) { notifyStateChange(Status.info(message)); }

        @Override
        public void showMenuData(JSONArray menu) {
            notifyNewCall(menu);
            notifyStateChange(Status.info("甩手掌柜[菜单]功能模块正在运行中...,如果不显示数据，请检查模板!"));
        }
    };
}
