/*
 * Starts the shared PosCallHelper instance from the module config and forwards its status messages
 * and call and menu arrays to the module's notifications. Startup and reconfig both tear down the
 * running helper first. A new start needs an entityid in the config and a groupid in the group
 * config.
 */
package com.dorsazo.callnum.hukupos;

import app.callnum.presenter.CallNumPresenter;
import app.screen.ScreenClient2;
import app.util.Logger;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuKuPosModule extends CallnumModule {
    private final ScreenClient2 configManager = ScreenClient2.getInstance();
    private PosCallHelper helper;

    /**
     * Call data and menu data both go to notifyNewCall; online and statistics events are ignored.
     */
    CallNumPresenter.ViewListener callback = new CallNumPresenter.ViewListener() {
        @Override
        public void onOnlineChanged(boolean online) {

        }

        @Override
        public void onStatusMessage(int code, String content) {
            notifyStateChange(Status.info(content));
        }

        @Override
        public void showCallData(JSONArray arr) {
            notifyNewCall(arr);
        }

        @Override
        public void showMenuData(JSONArray arr) {
            notifyNewCall(arr);
        }

        @Override
        public void onStatistics(int watched, int called) {

        }
    };


    public HuKuPosModule() {
        super("hukuPos", "waitready", 400, "huku_call");
    }

    /**
     * Stops any previous helper before taking the singleton again, so the listener is not added
     * twice. A missing group id leaves the helper with the listener attached but not started.
     */
    private void startHelper(JSONObject config) {
        String varStoreId = config.optString("entityid");
        if (TextUtils.isEmpty(varStoreId)){//如果门店ID不存在，不启动
            return;
        }
        HukuSessionCheck.getInstance().notifySuccess(256,"");
        if(helper != null) {
            helper.removeListener(callback);
            helper.stop();
            helper = null;
        }
        helper = PosCallHelper.getInstance();
        helper.addListener(callback);
        String groupd = getGroupId();
        if (TextUtils.isEmpty(groupd)) {//如果组ID不存在 ，不启动
            HukuSessionCheck.getInstance().notifyError(256,"");
            return;
        }
        helper.start2(groupd,varStoreId);
    }

    /**
     * Returns null when the config or its group section is missing, and an empty string when
     * groupid is absent.
     */
    protected String getGroupId() {
        ConfigInfo configInfo = configManager.getConfigInfo();
        if (configInfo == null) {
            return null;
        }
        JSONObject groupConfig = configInfo.get("huku_group_info");
        if (groupConfig == null) {
            Logger.error("callnum", "getHuKuPosConfig ~ [huku_group_info] is null");
            return null;
        }
        return groupConfig.optString("groupid");
    }

    @Override
    protected void onReconfig(JSONObject config) {
        onTeardown();
        startHelper(config);
    }

    @Override
    protected void onStartup(JSONObject config) {
        onTeardown();
        startHelper(config);
    }

    /**
     * Does nothing when no helper is running.
     */
    @Override
    protected void onTeardown() {
        if(helper != null) {
            helper.removeListener(callback);
            helper.stop();
            helper = null;
        }
    }
}
