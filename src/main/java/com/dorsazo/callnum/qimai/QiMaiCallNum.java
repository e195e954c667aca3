/*
 * Connects menu and call-number data to the CallnumModule lifecycle. On startup or reconfig, init
 * resolves credentials and starts feeds on QiMaiOpenManager, whose listeners forward the JSON
 * arrays they receive through notifyNewCall along with status messages. Credentials come from the
 * "qimai_group_info" block of the screen's ConfigInfo, falling back to a copy saved through
 * QiMaiSPUtil. A fresh config that differs from the saved copy replaces it. A screen name
 * containing "menu" starts the menu feed and one containing "call" starts the call feed, so a name
 * with both starts both. onReconfig stops both feeds and removes both listeners before init adds
 * them again.
 */
package com.dorsazo.callnum.qimai;

import android.text.TextUtils;

import app.util.Logger;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.pos2.PosV2CallNum;
import com.dorsazo.callnum.qimai.bean.QiMaiBodyData;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.Status;

import app.screen.ScreenClient2;

import org.json.JSONArray;
import org.json.JSONObject;

public class QiMaiCallNum extends CallnumModule {
    private final String TYPE_ROOT_GROUP_INFO = "rootgroup_info";
    private final String TYPE_PARTNER_ROOT_STORE_ID = "partner_rootstoreid";
    private final String TYPE_PARTNER_ROOT_APP_ID = "partner_appid";
    private final String TYPE_PARTNER_ROOT_APP_KEY = "partner_appkey";
    private final ScreenClient2 mScreenClient = ScreenClient2.getInstance();
    private final QiMaiOpenManager openAPIManager = QiMaiOpenManager.get();
    private final Gson mGson;

    public QiMaiCallNum() {
        super("qimai", "waitready", 1, "qimai_call");
        mGson = new Gson();
    }

    //qimai_group_info
    private QiMaiBodyData buildFromGroup(ConfigInfo config, String entityidName, String entityid) {
        JSONObject group = config.get(entityidName);
        if (group == null) return null;
        String rootStoreId = group.optString(TYPE_PARTNER_ROOT_STORE_ID, "").trim();
        String partnerAppId = group.optString(TYPE_PARTNER_ROOT_APP_ID, "").trim();
        String partnerAppKey = group.optString(TYPE_PARTNER_ROOT_APP_KEY, "").trim();
        if (rootStoreId.isEmpty() || partnerAppId.isEmpty() || partnerAppKey.isEmpty()) return null;
        return new QiMaiBodyData(partnerAppId, partnerAppKey, rootStoreId, entityid);
    }

    private QiMaiBodyData parserApiConfig(JSONObject qimai) {
        ConfigInfo config = mScreenClient.getConfigInfo();
        String entityid = qimai.optString("entityid");
        if (TextUtils.isEmpty(entityid)) return null;
        return buildFromGroup(config, "qimai_group_info", entityid);
    }

    /**
     * Reads the JSON saved by contrastApiConfig. It returns null for an empty string, a null Gson
     * result or a value equal to QiMaiBodyData.EMPTY.
     */
    private QiMaiBodyData parserLocalConfig() {
        String qimaiData = QiMaiSPUtil.getRootId();
        QiMaiBodyData qiMaiBodyData;
        if (!TextUtils.isEmpty(qimaiData)) {
            qiMaiBodyData = mGson.fromJson(qimaiData, QiMaiBodyData.class);
            if (qiMaiBodyData != null && !QiMaiBodyData.EMPTY.equals(qiMaiBodyData)) {
                return qiMaiBodyData;
            }
        }
        return null;
    }

    /**
     * API config wins and is saved when it differs from the local one. The local copy is used only
     * when the API gives nothing; with neither, the result is null.
     */
    private QiMaiBodyData contrastApiConfig(QiMaiBodyData api, QiMaiBodyData local) {
        if (api != null) {
            // 把最新的api配置保存起来
            if (!api.equals(local)) QiMaiSPUtil.saveRootId(mGson.toJson(api));
            return api;
        } else if (local != null) {
            return local;
        } else {
            return null;
        }
    }

    private void init(JSONObject qimai){
        if (mScreenClient.getScreenInfo() == null) return;
        // Because of this early return, an empty entityid skips the saved local config too. The
        // fallback only applies when entityid is set but the group lacks a field.
        if (TextUtils.isEmpty(qimai.optString("entityid"))) return;
        Logger.debug("callnum","qimaiConfig"+qimai);
        if (mScreenClient.getScreenInfo().getName().contains("menu")) {
            QiMaiBodyData apiData = parserApiConfig(qimai);
            QiMaiBodyData localData = parserLocalConfig();
            // Each branch resolves the config separately. When both names match, the first branch
            // saves the API config, and the second then finds it equal and does not write again.
            QiMaiBodyData config = contrastApiConfig(apiData, localData);
            Logger.info("callnum", "onReconfig config = " + config);
            if (config != null && !QiMaiBodyData.EMPTY.equals(config)){
                notifyStateChange(Status.info("[企迈平台]菜单功能模块云平台参数已配置，正在启动..."));
                QiMaiJsonParser.get().initQiMaiData(config);
                openAPIManager.addMenuListener(openAPIListener);
                openAPIManager.startMenu(config,getSoldOutDelayMS());
            }
        }
        if (mScreenClient.getScreenInfo().getName().contains("call")) {
            QiMaiBodyData apiData = parserApiConfig(qimai);
            QiMaiBodyData localData = parserLocalConfig();
            QiMaiBodyData config = contrastApiConfig(apiData, localData);
            Logger.info("callnum", "onReconfig config = " + config);
            if (config != null && !QiMaiBodyData.EMPTY.equals(config)){
                notifyStateChange(Status.info("[企迈平台]菜单功能模块云平台参数已配置，正在启动..."));
                QiMaiJsonParser.get().initQiMaiData(config);
                openAPIManager.addCallListener(openAPICallListener);
                openAPIManager.startCall(config);
            }
        }
    }

    QiMaiOpenManager.QiMaiMenuListener openAPIListener = new QiMaiOpenManager.QiMaiMenuListener() {
        @Override
        public void onStatusMessage(int code, String message) {
            notifyStateChange(Status.info(message));
        }

        @Override
        public void showMenuData(JSONArray dataArray) {
            // Data goes out only while the PosV2CallNum menu is not open; arrays arriving while it
            // is open are dropped, and so is the status update.
            if (!PosV2CallNum.get().isMenuOpen()) {
                notifyNewCall(dataArray);
                notifyStateChange(Status.info("[企迈平台]菜单功能模块正在运行中...,如果不显示数据，请检查模板!"));
            }
        }
    };
    //call num
    QiMaiOpenManager.QiMaiCallListener openAPICallListener = new QiMaiOpenManager.QiMaiCallListener() {
        @Override
        public void onStatusMessage(int code, String message) {
            notifyStateChange(Status.info(message));
        }
        @Override
        public void showCallData(JSONArray array) {
            if (!PosV2CallNum.get().isMenuOpen()) {
                notifyNewCall(array);
                notifyStateChange(Status.info("[企迈平台]菜单功能模块正在运行中...,如果不显示数据，请检查模板!"));
            }
        }
    };

    @Override
    protected void onStartup(JSONObject qimai) {
        init(qimai);
    }

    @Override
    protected void onReconfig(JSONObject qimai) {
        // Stopping both feeds and removing both listeners first keeps a reconfig from leaving the
        // old feeds running beside the new ones.
        onTeardown();
        init(qimai);
    }

    @Override
    protected void onTeardown() {
        // Both feeds are stopped whatever init started.
        openAPIManager.stopMenu();
        openAPIManager.stopCall();
        openAPIManager.removeMenuListener(openAPIListener);
        openAPIManager.removeCallListener(openAPICallListener);
    }
}
