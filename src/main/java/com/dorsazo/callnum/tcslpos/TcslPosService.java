/*
 * Ties the menu and call managers into the CallnumModule lifecycle. onStartup runs init,
 * onReconfig tears down and then runs init, and onTeardown detaches the listeners and stops both
 * managers. init picks one mode from the screen name. Menu mode builds a config from the screen's
 * rootgroup_info settings plus the entityid parameter, falling back to the config saved in
 * ConfigStore. Data from both managers reaches the module through notifyNewCall, and their status
 * text through notifyStateChange.
 */
package com.dorsazo.callnum.tcslpos;

import android.text.TextUtils;

import app.im.ImClient;
import app.screen.ScreenClient2;
import app.util.Logger;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.tcslpos.bean.TCSLBean;
import com.dorsazo.data.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcslPosService extends CallnumModule {
    private final MenuManager menuManager;
    private final TCSLCallManager callManager;
    private final ScreenClient2 stateManager;
    private final ImClient apiConfig;
    private final Gson gson;
    private final String rootGroupKey = "rootgroup_info";
    private final String partnerRootStoreKey = "partner_rootstoreid";
    private final String partnerAppKey = "partner_appkey";
    /**
     * Kept as fields so onTeardown removes the exact instance that init added.
     */
    MenuManager.MenuListener menuListener;
    TCSLCallManager.CallManagerListener callListener;

    public TcslPosService() {
        super("tcslPos", "waitready", 1, "tclspos_call");
        menuManager = MenuManager.getInstance();
        callManager = TCSLCallManager.getInstance();
        stateManager = ScreenClient2.getInstance();
        apiConfig = ImClient.getInstance();
        callListener = new TCSLCallManager.CallManagerListener() {
            @Override
            public void onNotify(JSONArray callList) {
                TcslPosService.this.notifyNewCall(callList);
            }

            @Override
            public void onStatus(int status, String message) {
                TcslPosService.this.notifyStateChange(Status.info(message));
            }
        };
        menuListener = new MenuManager.MenuListener() {
            @Override
            public void showMenuData(JSONArray menuList) {
                notifyNewCall(menuList);
                notifyStateChange(Status.info("[天财商龙(吾享)]菜单功能模块正在运行中...,如果不显示数据，请检查模板!"));
            }

            @Override
            public void onStatusMessage(int statusCode, String message) {
                notifyStateChange(Status.info(message));
            }
        };
        gson = new Gson();
    }

    private void init(JSONObject params) {
        // Both screen info and a non-empty entityid are required; otherwise neither manager
        // starts.
        if (stateManager.getScreenInfo() == null) {
            return;
        }
        String entity = params.optString("entityid");
        if (TextUtils.isEmpty(entity)) {
            return;
        }
        // A name containing both strings takes the menu branch because it is checked first; a name
        // containing neither starts nothing.
        if (stateManager.getScreenInfo().getName().contains("menu")) {
            TCSLBean configInfo = parseConfig(params);
            // The config from params wins and is saved when it differs from the saved one; the
            // saved config is used only when params give none.
            configInfo = mergeConfig(configInfo, loadSavedConfig());
            Logger.info("callnum", "onReconfig config = " + configInfo);
            if (configInfo == null || TCSLBean.EMPTY.equals(configInfo)) {
                return;
            }
            notifyStateChange(Status.info("[天财商龙(吾享)]菜单功能模块云平台参数已配置，正在启动..."));
            menuManager.addListener(menuListener);
            menuManager.start(configInfo);
        } else if (stateManager.getScreenInfo().getName().contains("call")) {
            notifyStateChange(Status.info("[天财商龙(吾享)]叫号功能模块参数已配置，正在启动..."));
            callManager.setListener(callListener);
            // Running only when entityid contains "local": an entity of local01 runs the call
            // manager, store01 does not.
            callManager.setRunning(entity.contains("local"));
        }
    }

    /**
     * With a null local, any non-null remote counts as different and is saved. When both are null
     * it returns null, which init treats as nothing to start.
     */
    private TCSLBean mergeConfig(TCSLBean remote, TCSLBean local) {
        if (remote != null) {
            if (!remote.equals(local)) {
                String json = gson.toJson(remote);
                ConfigStore.saveConfig(json);
            }
            return remote;
        } else if (local != null) {
            return local;
        }
        return null;
    }

    /**
     * Missing keys read as empty strings, so any absent or empty value yields null rather than a
     * partial bean.
     */
    private TCSLBean parseConfig(JSONObject params) {
        JSONObject rootGroupInfo = stateManager.getConfigInfo().get(rootGroupKey);
        String rootStoreKey = rootGroupInfo == null ? null : rootGroupInfo.optString(partnerRootStoreKey, "");
        String partnerAppID = rootGroupInfo == null ? null : rootGroupInfo.optString(partnerAppKey, "");
        String entity = params.optString("entityid");
        if (TextUtils.isEmpty(rootStoreKey) || TextUtils.isEmpty(partnerAppID) || TextUtils.isEmpty(entity)) {
            return null;
        }
        // The constructor takes (systype, groupId, shopId), so the app key becomes systype, the
        // root store id becomes groupId and entityid becomes shopId.
        return new TCSLBean(partnerAppID, rootStoreKey, entity);
    }

    private TCSLBean loadSavedConfig() {
        String saver = ConfigStore.readSavedConfig();
        if (!TextUtils.isEmpty(saver)) {
            // Gson fills the fields by name from the JSON that mergeConfig wrote with the same
            // Gson instance.
            TCSLBean savedConfig = gson.fromJson(saver, TCSLBean.class);
            if (savedConfig != null && !TCSLBean.EMPTY.equals(savedConfig)) {
                return savedConfig;
            }
        }
        return null;
    }

    @Override
    protected void onReconfig(JSONObject params) {
        // Teardown removes the menu listener first, so the addListener call in init does not
        // register it a second time.
        onTeardown();
        init(params);

    }


    @Override
    protected void onStartup(JSONObject params) {
        init(params);

    }

    @Override
    protected void onTeardown() {
        callManager.setListener(null);
        callManager.stop();
        menuManager.removeListener(menuListener);
        menuManager.stop();
    }

}
