/*
 * Keeps a menu screen in step with a remote POS account by running a chain of network requests on
 * the inherited handler. On start it finds or restores the store's org data. It then loops on a
 * timer: sold-out list, menu items, and, for certain root orgs, a package or add-on request.
 * Results are merged, deduplicated, saved to MenuStorage and sent to registered listeners. All
 * output goes through one shared JSONObject holding the menu, the latest order and a status code;
 * order updates from websocket messages are written into that same object.
 */
package com.dorsazo.callnum.meituan.menu;

import app.screen.ScreenClient2;
import app.util.Logger;
import app.util.NetworkMonitor;
import app.util3.JsonCompare;

import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.meituan.MeiTuanSession;
import com.dorsazo.callnum.meituan.bean.MenuApiResult;
import com.dorsazo.callnum.meituan.bean.OrgData;
import com.dorsazo.callnum.meituan.bean.QueryOrgId;
import com.dorsazo.callnum.meituan.call.MeiTuanManager;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeiTuanMenuManager extends MeiTuanManager {
    private static final String TAG = "MeiTuanMenuManager";
    private static MeiTuanMenuManager instance = null;
    /**
     * Refresh period for the polling loop: 3 * 60 * 1000 = 180000 ms, three minutes. menuUpdate
     * re-arms MSG_SOLD_OUT with it after each menu round.
     */
    private final int MENU_API_DELAY = 3 * 60 * 1000;
    private final com.dorsazo.callnum.pelvatix.menu.MenuStorage menuStorage = new com.dorsazo.callnum.pelvatix.menu.MenuStorage();
    /**
     * Shared payload sent to every listener, with keys "menu", "order" and "error_code". Menu
     * updates, order updates and network changes each overwrite only their own key, so each
     * broadcast carries the latest value of the other keys too.
     */
    private final JSONObject menuOrderObject = new JSONObject();
    private final String MENU = "menu";
    private final String ORDER = "order";
    private final String STATUS = "error_code";
    private final int STATUS_CODE_ERROR = 400;
    private final int STATUS_CODE_OK = 200;
    private final String MENU_RECORD_ID = "MeiTuanMenu";
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    private String mMerchantNo = null, mGroupToken = null;

    private final int INIT_ORG_ID_PAGE_NO = 1;

    /**
     * Handler message codes. Each one starts one step of the request chain in handlerMessage;
     * msg.arg1 or msg.obj carries that step's input.
     */
    private final int MSG_ORG_ID = 0X111;
    private final int MSG_SOLD_OUT = 0X112;
    private final int MSG_MENU = 0X113;
    private final int MSG_PACKAGE = 0x114;
    private final int MSG_MATERIAL = 0x115;

    /**
     * Handles to in-flight requests, kept so a new request or onAbsStop can cancel them.
     */
    private CancelableTask orgIdApi = null;
    private CancelableTask soldOutApi = null;

    private OrgData mOrgData;
    /**
     * Last sold-out map the server returned. It starts empty and is reused when a sold-out request
     * fails, so the menu round still runs with the previous stock data.
     */
    private HashMap<Long, Double> cacheSoldOutMap = new HashMap<>();
    private CancelableTask menuApi = null;
    /**
     * Copy of the last menu array sent out; menuUpdate compares against it so an unchanged menu is
     * not re-sent.
     */
    private JSONArray cacheMenuArray;
    /**
     * Copy of the last order object sent out; notifyMenuOrder uses it to skip repeats.
     */
    private JSONObject cacheOrderObject = null;
    private final List<MeiTuanMenuListener> listenerList = new ArrayList<>();

    private String TestJson = "{\"foodCategoryCode\":\"59528478\",\"foodCategoryName\":\"超人气奶茶\",\"foodCode\":\"124\",\"foodID\":\"480289332\",\"foodName\":\"老红糖珍珠奶茶\",\"isRecommend\":0,\"foodAliasName\":\"\",\"units\":[{\"originalPrice\":\"12.0\",\"price\":\"12.0\",\"vipPrice\":\"12.0\",\"unit\":\"中杯\",\"unitCode\":\"124\",\"unitKey\":\"822637130\",\"localValue\":\"100\",\"saleStatus\":\"10/-\"},{\"originalPrice\":\"15.0\",\"price\":\"15.0\",\"vipPrice\":\"15.0\",\"unit\":\"大杯\",\"unitCode\":\"124\",\"unitKey\":\"822637132\",\"localValue\":\"100\",\"saleStatus\":\"10/-\"}]}";

    /**
     * Lazy singleton. The unsynchronized first check returns quickly once the instance exists; the
     * locked second check stops two racing threads from each building one.
     */
    public static MeiTuanMenuManager getInstance(){
        if(instance != null){
            return instance;
        }
        synchronized (MeiTuanMenuManager.class){
            if(instance == null){
                instance = new MeiTuanMenuManager();
            }
        }
        return instance;
    }

    private MeiTuanMenuManager(){
    }

    /**
     * Callback for menu screens. showMenuData receives a one-element array wrapping the shared
     * payload object; onStatusMessage receives status codes and text forwarded by notifyStatus.
     */
    public interface MeiTuanMenuListener{
        void showMenuData(JSONArray menuData);

        void onStatusMessage(int code, String massage);
    }

    /**
     * Pages through the group token's authorized org list until it finds mMerchantNo. It is a
     * no-op unless both credentials are set. Any request still in flight is cancelled first, so
     * only one page lookup runs at a time.
     */
    private void orgIdApiTask(int pageNo){
        if(TextUtils.isEmpty(mGroupToken) || TextUtils.isEmpty(mMerchantNo)){
            return;
        }
        if(orgIdApi != null){
            orgIdApi.cancel();
            orgIdApi = null;
        }
        orgIdApi = new QueryOrgIdApi(mGroupToken, pageNo)
                .makeRequest((QueryOrgId result, NetCoreException err) -> {
                    QueryOrgId orgId = result;
                    NetCoreException error = err;
                    if (error != null) {
                        String errMsg =
                                error.getMessage() != null ? error.getMessage() : error.message;
                        MeiTuanSession.get()
                                .notifyError(1297,
                                        "美团[菜单]功能运行异常，" + "访问门店授权列表错误，正在重试," + "错误原因：" + errMsg);
                        // On a request error the lookup restarts from page 1 (arg1 = 1) after 2 *
                        // 8000 = 16000 ms.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ORG_ID, 1, 0), 2 * 8000L);
                    } else {
                        int totalCount = orgId.totalCount;
                        int pageSize = orgId.pageSize;
                        // Ceiling division. With totalCount 45 and pageSize 20: 45 / 20 = 2, and
                        // 45 % 20 = 5 > 0 adds 1, giving 3 pages.
                        final int totalPage = totalCount / pageSize + ((totalCount % pageSize > 0) ? 1 : 0);

                        if (orgId.itemMap.isEmpty()) {
                            MeiTuanSession.get()
                                    .notifyError(1297,
                                            "美团[菜单]功能未授权，此品牌客户未对任何其旗下的任一门店进行授权，" + "请操作授权！");
                        } else {
                            // A match is cached in shared preferences under the merchant number.
                            // onAbsStart can then skip this lookup next time and begin the chain
                            // at the sold-out step.
                            if (orgId.itemMap.containsKey(mMerchantNo)) {
                                mOrgData = orgId.itemMap.get(mMerchantNo);
                                MeiTuanJsonParser.get().initConfig(mOrgData);
                                MeiTuanShardPreferencesUtil.saveMeiTuanToken(mMerchantNo, mGson.toJson(mOrgData));
                                MeiTuanSession.get().notifySuccess(1297,
                                        "当前商户号已勾选完成授权");
                                mHandler.sendEmptyMessage(MSG_SOLD_OUT);
                            } else {
                                // If there is no match and more pages remain, the next page is
                                // queued through the handler. The last page without a match
                                // reports that the merchant is unauthorized and stops the chain.
                                if (orgId.pageNo < totalPage) {
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ORG_ID, orgId.pageNo + 1, 0));
                                } else {
                                    MeiTuanSession.get()
                                            .notifyError(1297,
                                                    "美团[菜单]功能未授权，此品牌客户未对门店:" + mMerchantNo + " 进行授权，请操作授权！");
                                }
                            }
                        }
                    }
                }, App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    /**
     * Fetches the sold-out map, then picks the next step. A call that arrives while a sold-out
     * request is in flight is dropped, along with its result argument. A null result means this is
     * the start of a round; a non-null one is a finished add-on round waiting for its sale status.
     */
    private void soldOutApiTask(MenuApiResult result) {
        if (soldOutApi == null) {
            if (!TextUtils.isEmpty(mGroupToken) && mOrgData != null) {
                soldOutApi = new QuerySoldoutApi(mGroupToken, mOrgData.orgId,result)
                        .makeRequest((HashMap<Long, Double> result1, NetCoreException err) -> {
                            HashMap<Long, Double> soldOutMap = result1;
                            NetCoreException error = err;
                            soldOutApi = null;
                            if (error != null) {
                                String errMsg =
                                        error.getMessage() != null ? error.getMessage() : error.message;
                                MeiTuanSession.get().notifyError(
                                        1298,
                                        "美团[售罄]功能运行异常，访问沽清列表错误，正在重试...,错误原因：" + errMsg);
                                // For root orgs 1704970 and 3075474 with a finished result,
                                // sold-out data is applied to that result directly, using the
                                // cached map on failure. Every other case starts a new menu round
                                // with the cached map.
                                if (result != null && (mOrgData.rootOrgId == 1704970 || mOrgData.rootOrgId == 3075474)) {
                                    menuSoldOutUpdate(result, cacheSoldOutMap, null);
                                }else{
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_MENU, cacheSoldOutMap));
                                }
                            } else {
                                MeiTuanSession.get()
                                        .notifySuccess(1298,
                                                "设备请求[售罄接口]成功，当前售罄数量：" + soldOutMap.size() +
                                                        "，已更新售罄数据列表。");
                                // The cache is replaced only on success, so a failed request
                                // leaves the previous map in place.
                                cacheSoldOutMap = soldOutMap;
                                if (result != null && (mOrgData.rootOrgId == 1704970 || mOrgData.rootOrgId == 3075474)) {
                                    menuSoldOutUpdate(result, soldOutMap, error);
                                }else{
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_MENU, cacheSoldOutMap));
                                }
                            }
                        }, App.getApiTask(), ApiRequest.getNO_RETRY());
            }
        }
    }

    /**
     * Requests menu items (query type 10) and sends the result down one of three branches by root
     * org. The menu request runs even if this round's sold-out request failed, because the caller
     * passes the cached map.
     */
    private void menuApiTask(HashMap<Long, Double> soldOutMap){
        if(menuApi != null){
            menuApi.cancel();
            menuApi = null;
        }
        if (!TextUtils.isEmpty(mGroupToken) && mOrgData != null) {
            menuApi = new QueryMenuApi(mGroupToken, mOrgData,soldOutMap,10)
                    .makeRequest((MenuApiResult result, NetCoreException err) -> {
                        MenuApiResult menuResult = result;
                        NetCoreException error = err;
                        if (error != null) {
                            String errMsg =
                                    error.getMessage() != null ? error.getMessage() : error.message;
                            MeiTuanSession.get().notifyError(1299,
                                    "请求商品接口报错：" + errMsg);
                        } else {
                            MeiTuanSession.get().notifySuccess(1299,
                                    "请求商品接口成功,已更新菜品数据列表");
                        }
                        int rootorgId = mOrgData.rootOrgId;
                        // For root org 380029 this menu result is not published. The package
                        // request follows, and only its result reaches menuUpdate.
                        if(rootorgId == 380029) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_PACKAGE, cacheSoldOutMap));
                        }else if(error == null && (rootorgId == 1704970 || rootorgId == 3075474)){
                            menuResult.soldOutMap = soldOutMap;
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_MATERIAL, menuResult));
                        }else {
                            menuUpdate(menuResult, error);
                        }
                    }, App.getApiTask(), ApiRequest.getNO_RETRY());
        }
    }

    /**
     * Requests packages (query type 20) and publishes them through menuUpdate, which runs on error
     * as well so the three-minute timer is still re-armed.
     */
    private void packageApiTask(HashMap<Long, Double> soldOutMap){
        if(menuApi != null){
            menuApi.cancel();
            menuApi = null;
        }
        menuApi = new QueryMenuApi(mGroupToken, mOrgData,soldOutMap,20)
                .makeRequest((MenuApiResult result, NetCoreException err) -> {
                    MenuApiResult menuResult = result;
                    NetCoreException error = err;
                    menuApi = null;
                    if (error != null) {
                        String errMsg =
                                error.getMessage() != null ? error.getMessage() : error.message;
                        MeiTuanSession.get().notifyError(1300,
                                "请求套餐接口报错：" + errMsg);
                    } else {
                        MeiTuanSession.get().notifySuccess(1300,
                                "请求套餐接口成功，已更新套餐数据列表");
                    }
                    menuUpdate(menuResult,error);
                }, App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    /**
     * Requests add-ons (query type 40) and appends them to the menu result's list. The combined
     * result goes back through MSG_SOLD_OUT so a fresh sold-out map is applied to menu items and
     * add-ons together. On error the menu items alone continue.
     */
    private void materialApiTask(MenuApiResult menuResult){
        if(menuApi != null){
            menuApi.cancel();
            menuApi = null;
        }
        menuApi = new QueryMenuApi(mGroupToken, mOrgData,menuResult.soldOutMap,40)
                .makeRequest((MenuApiResult result, NetCoreException err) -> {
                            MenuApiResult materialResult = result;
                            NetCoreException error = err;
                            menuApi = null;
                            if (error != null) {
                                String errMsg =
                                        error.getMessage() != null ? error.getMessage() : error.message;
                                MeiTuanSession.get().notifyError(1301,
                                        "请求小料接口报错：" + errMsg);
                            } else {
                                menuResult.menuDataList.addAll(materialResult.menuDataList);
                                MeiTuanSession.get().notifySuccess(1301,
                                        "请求小料接口成功，已更新小料数据列表");
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SOLD_OUT, menuResult));
                        }, App.getApiTask(),
                        ApiRequest.getNO_RETRY());
    }

    /**
     * Writes sold-out values into each unit whose numeric unitKey is in the map, then publishes.
     * unitKey must be numeric text, since Long.parseLong throws otherwise. Example: a map value of
     * 3.0 sets saleStatus to "3"; a value of 0.0 sets saleStatus to "0" and localValue to "0".
     * Units missing from the map keep their values.
     */
    private void menuSoldOutUpdate(MenuApiResult menuResult, HashMap<Long,Double> soldOutMap, NetCoreException err){
        if (menuResult == null) {
            return;
        }
        for (int i = 0; i < menuResult.menuDataList.size(); ++i) {
            MenuData menuData = menuResult.menuDataList.get(i);
            for (int j = 0; j < menuData.units.size(); ++j) {
                MenuData.UnitsBean subData = menuData.units.get(j);
                long unitKey = Long.parseLong(subData.unitKey);
                if (soldOutMap.get(unitKey) != null) {
                    int saleStatus = soldOutMap.get(unitKey).intValue();
                    subData.saleStatus = saleStatus + "";
                    // sold out: no stock left for this unit
                    if (saleStatus == 0) {
                        subData.localValue = "0";
                    }
                    menuData.units.set(j, subData);
                }
            }
            menuResult.menuDataList.set(i, menuData);
        }
        menuUpdate(menuResult, err);
    }

    /**
     * Publishes a finished menu result and always re-arms the next poll first. An error, an empty
     * list or a JSON failure still leaves the loop running.
     */
    private void menuUpdate(MenuApiResult result, NetCoreException error) {
        // Removing any pending MSG_SOLD_OUT first keeps only one timer queued. Otherwise immediate
        // triggers such as network reconnects would each add another timer.
        mHandler.removeMessages(MSG_SOLD_OUT);
        mHandler.sendEmptyMessageDelayed(MSG_SOLD_OUT, MENU_API_DELAY);
        if (error != null) {
            return;
        }
        String json = mGson.toJson(result.menuDataList);
        JSONArray menuArray;
        try {
            menuArray = new JSONArray(json);
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, e, "menuUpdate ~ error : ");
            return;
        }
        // An empty list never replaces what the screen shows.
        if (menuArray.length() == 0) {
            return;
        }
        // While offline nothing is published or cached, so the first round after reconnecting is
        // always compared with the last menu actually sent.
        if (mNetwork.isConnected()) {
            if (JsonCompare.equalsArray(cacheMenuArray, menuArray)) {
                return;
            }
            try {
                // Stored through a string round trip so later changes to menuArray cannot alter
                // the comparison cache.
                cacheMenuArray = new JSONArray(menuArray.toString());
                menuOrderObject.put(MENU, menuArray);
                menuOrderObject.put(STATUS, STATUS_CODE_OK);
                JSONArray showMenu = new JSONArray();
                showMenu.put(menuOrderObject);
                // Saved under one fixed record id, so each update replaces the stored menu that
                // onAbsStart replays.
                MenuRecord record = new MenuRecord(MENU_RECORD_ID, menuArray);
                menuStorage.addUpdateRecord(record);
                notifyMenuData(showMenu);
                MeiTuanSession.get().notifySuccess(1536, "");
            } catch (JSONException e) {
                Logger.errorThrowable(TAG, e, "menuUpdate ~ error:");
                return;
            }
        }
    }

    @Override
    protected void queryCallOrder() {

    }

    @Override
    protected void handlerMessage(Message msg) {
        // Routes each message to its chain step. MSG_SOLD_OUT sent with sendEmptyMessage has a
        // null obj, which soldOutApiTask treats as the start of a new round.
        switch (msg.what){
            case MSG_ORG_ID:
                orgIdApiTask(msg.arg1);
                break;
            case MSG_SOLD_OUT:
                soldOutApiTask((MenuApiResult) msg.obj);
                break;
            case MSG_MENU:
                menuApiTask((HashMap<Long, Double>) msg.obj);
                break;
            case MSG_PACKAGE:
                packageApiTask((HashMap<Long, Double>) msg.obj);
                break;
            case MSG_MATERIAL:
                materialApiTask((MenuApiResult) msg.obj);
                break;
            default:
                break;
        }

    }

    @Override
    protected void networkListener(boolean connected, String ssid, String reason) {
        try {
            // Reconnecting marks the payload OK and starts a sold-out round at once instead of
            // waiting for the timer. Disconnecting only changes the status code, which listeners
            // see on the next broadcast.
            if (connected) {
                menuOrderObject.put(STATUS, STATUS_CODE_OK);
                mHandler.sendEmptyMessage(MSG_SOLD_OUT);
            } else {
                menuOrderObject.put(STATUS, STATUS_CODE_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void notifyStatus(int errorId, String message) {
        for(MeiTuanMenuListener listener : listenerList){
            listener.onStatusMessage(errorId,message);
        }
    }

    @Override
    protected void onAbsStart(String merchantNo, String groupToken) {
        Logger.debug(TAG,"onStart() merchantNo = "+merchantNo);
        mMerchantNo = merchantNo;
        mGroupToken = groupToken;
        ScreenInfo screenInfo = ScreenClient2.getInstance().getScreenInfo();
        if(screenInfo==null){
            return;
        }
        if (!screenInfo.getName().contains("menu")) {
            return;
        }
        String meituanToken = MeiTuanShardPreferencesUtil.getMeiTuanToken(mMerchantNo);
        if(TextUtils.isEmpty(meituanToken)){
            MeiTuanSession.get().notifyWarning(1297,
                    "正在检查当前商户号是否已授权");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ORG_ID, INIT_ORG_ID_PAGE_NO, 0));
        }else{
            MeiTuanSession.get()
                    .notifySuccess(1297, "当前商户号已勾选完成授权");
            mOrgData = mGson.fromJson(meituanToken,OrgData.class);
            MeiTuanJsonParser.get().initConfig(mOrgData);
            mHandler.sendEmptyMessage(MSG_SOLD_OUT);
        }
        menuStorage.getAllRecordsAsync(record->{
            try {
                if (record != null && record.json.length() != 0) {
                    menuOrderObject.put(MENU, record.json);
                    menuOrderObject.put(STATUS, STATUS_CODE_OK);
                    menuOrderObject.put(ORDER, new JSONArray());
                    JSONArray showMenu = new JSONArray();
                    showMenu.put(menuOrderObject);
                    MeiTuanSession.get().notifyWarning(1536, "");
                    notifyMenuData(showMenu);
                }
            } catch (JSONException e) {
                Logger.errorThrowable(TAG, e, "onRecodes ~ error:");
            }
        });
    }

    @Override
    protected void onAbsStop() {
        mMerchantNo = null;
        mGroupToken = null;
        mOrgData = null;
        if (orgIdApi != null) {
            orgIdApi.cancel();
            orgIdApi = null;
        }
        if (menuApi != null) {
            menuApi.cancel();
            menuApi = null;
        }
        if (soldOutApi != null) {
            soldOutApi.cancel();
            soldOutApi = null;
        }
    }

    @Override
    protected void receiveMenuData(com.sankuai.ng.common.websocket.Message msg) {
        if(msg==null){
            Logger.error(TAG,"meiTuanPos -> receiveMenuData() message is null!! ");
            return;
        }
        Logger.debug(TAG,"meiTuanPos -> receiveMenuData() message = "+msg);
        // Comparing from the constant side means a message with a null msgType is skipped rather
        // than throwing.
        if (!getMsgType().equals(msg.msgType)) {
            return;
        }
        String meituansaasmenu = msg.data;
        try {
            JSONObject msgData = new JSONObject(meituansaasmenu);
            int type = msgData.optInt("type", -1);
            if (type == 0) { // empty
                notifyMenuOrder(new JSONObject());
            } else if (type == 1) { // order
                String orderData = msgData.optString("data");
                notifyMenuOrder(MeiTuanJsonParser.get().parserOrder(orderData));
            }
        } catch (JSONException e) {
            Logger.errorThrowable(TAG,e,"receiveMenuData ~ error:");
            notifyStatus(1040,
                    "美团[菜单]功能模块正在运行，请求菜单数据接口异常：error = " + e.getMessage());
        }
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    private void notifyMenuData(JSONArray menuData) {
        for(MeiTuanMenuListener listener : listenerList){
            listener.showMenuData(menuData);
        }
    }

    private void notifyMenuOrder(JSONObject orderObject){
        // Skips the broadcast when the order equals the last one sent. The cached copy is taken
        // through a string round trip so the caller's object cannot change it later.
        if (JsonCompare.equalsObject(orderObject, cacheOrderObject)) {
            return;
        }
        try {
            cacheOrderObject = new JSONObject(orderObject.toString());
            menuOrderObject.put(ORDER, orderObject);
            JSONArray orderArray = new JSONArray();
            menuOrderObject.put(STATUS, STATUS_CODE_OK);
            orderArray.put(menuOrderObject);
            notifyMenuData(orderArray);
            MeiTuanSession.get().notifySuccess(1302,
                    "示例设备和美团POS已建立通信，实时订单数据已更新到屏幕。");
        } catch (JSONException e) {
            Logger.errorThrowable(TAG,e,"notifyMenuOrder ~ error:");
        }
    }

    /**
     * Null is ignored. The same listener can be added more than once and is then called once per
     * registration; removeMenuListener removes one registration per call.
     */
    public void addMenuListener(MeiTuanMenuListener listener){
        if(listener == null){
            return;
        }
        listenerList.add(listener);
    }

    public void removeMenuListener(MeiTuanMenuListener listener){
        if(listener == null){
            return;
        }
        listenerList.remove(listener);
    }

    @Override
    protected String getMsgType() {
        return "ORDER_CART_CHANGED";
    }
}
