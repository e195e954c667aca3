/*
 * Drives a call-number and menu screen from a POS on the local network. A UDP listener waits for a
 * join message carrying the POS's HTTP address, then Handler messages schedule HTTP polls for
 * calls, sold-out items, the menu and live orders. Replies are parsed, merged and sent out through
 * the inherited notify methods, with the inherited emptyJson object as a shared envelope, so menu,
 * order and call sections go out together. The menu path is chained: sold-out data is fetched
 * first, and its result triggers the menu fetch. dataHub runs until any LAN message arrives, and
 * MiniProgramHelper unit prices are merged into the menu before it is shown and stored.
 */
package com.dorsazo.callnum.hukupos;

import app.callnum.api.CallListApi;
import app.callnum.api.PosLanMenuApi;
import app.callnum.api.PosLanOrderApi;
import app.callnum.api.PosLanSoldOutApi;
import app.callnum.presenter.CallNumPresenter;
import app.screen.ScreenClient2;
import app.udp.ThirdPartyUdpHelper;
import app.util.Logger;
import app.util2.PosOpenApiPrefs;

import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.task.CancelableTask;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.pelvatix.menu.MenuStorage;
import com.dorsazo.callnum.hukupos.bean.MiniProgramData;
import com.dorsazo.callnum.hukupos.bean.NewPosCall;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.net.NetCoreException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosCallHelper extends CallNumPresenter {
    private final String TAG = "CBDNewPosHelper";

    private static PosCallHelper instance = null;

    /**
     * Highest calledTimestamp marked so far. It is static and stop never resets it, so it carries
     * across every call-list reply.
     */
    private static long lastCalledTimestamp = 0;

    private final ThirdPartyUdpHelper udpManager = ThirdPartyUdpHelper.getInstance();
    private final ScreenClient2 configManager = ScreenClient2.getInstance();

    /**
     * When the configured brandId equals this value, start2 reports an error and never starts LAN
     * communication.
     */
    private final String excludedBrandId = "367430";

    /**
     * Path appended to the POS address for every HTTP request; start2 replaces it according to
     * groupId.
     */
    private String apiPath = "/pos/api/v1/pos/shuTuo";

    private final MiniProgramHelper posManager = MiniProgramHelper.getInstance();

    /**
     * Handler message codes (msg.what) dispatched in onMessage; they are separate from the UDP
     * type values below.
     */
    private final int msgMenu = 0x0200;
    private final int msgSoldOut = 0x0201;
    private final int msgOrder = 0x0202;


    private final int msgCall = 0x0300;
    private final int msgPing = 0x0301;

    /**
     * Values of the udpType field in incoming UDP messages, matched in onUdpMessage.
     */
    private final int typeJoin = 888;
    private final int typeMenuRequest = 9991;
    private final int typeMenuSoldOut = 9994;
    private final int typeOrderRequest = 9992;
    private final int typeCallRequest = 9993;

    private String groupId;
    private String storeId;
    private String brandName;
    private String brandId;

    /**
     * Address of the POS's HTTP server, learned from the join message. Empty or null means no POS
     * has joined, which isServerUnset checks before every request.
     */
    private String httpIp;
    private String httpPort;

    /**
     * Raw body of the last accepted call list, so an identical reply is skipped without reparsing.
     */
    private String lastCallJson;

    /**
     * Last sold-out result received. It is kept when a successful reply carries no map, and it is
     * passed on to the menu request.
     */
    private HashMap soldOutMap = new HashMap();

    /**
     * In-flight requests, one per kind. Each is cancelled before a new one of the same kind
     * starts, and it is nulled when its result arrives.
     */
    private CancelableTask callRequest = null;
    private CancelableTask soldOutRequest = null;
    private CancelableTask menuRequest = null;
    private CancelableTask orderRequest = null;

    /**
     * Copy of the last accepted menu array from the POS. It is null until one arrives, and order
     * data is only pushed once it is set.
     */
    private JSONArray menuData = null;

    /**
     * Maps foodName to a list of MiniProgramData.UnitsDTO. It is rebuilt on each MiniProgramHelper
     * load and merged into the menu by buildMenuJson.
     */
    private final HashMap unitsByFoodName = new HashMap();
    private final MiniProgramHelper.OnDataChangedListener dataListener = this::onMiniProgramDataLoaded;

    private final CbdMiddlePlatformHelper dataHub;

    /**
     * Returns the lazily created singleton. It checks once without a lock, then again inside the
     * class lock, so only one instance is built.
     */
    public static PosCallHelper getInstance() {
        if (instance != null) {
            return  instance;
        }
        synchronized (PosCallHelper.class) {
            if (instance == null) {
                instance = new PosCallHelper();
            }
        }
        return instance;
    }

    /**
     * Field initializers run before this body, so callbackListener already exists when it is
     * registered on dataHub.
     */
    private PosCallHelper() {
        dataHub = new CbdMiddlePlatformHelper();
        dataHub.addListener(callbackListener);
    }

    /**
     * Receives LAN multicast events; it is registered in onNetworkConnected and removed in
     * onNetworkDisconnected.
     */
    ThirdPartyUdpHelper.Listener udpListener = new ThirdPartyUdpHelper.Listener() {

        @Override
        public void onStarted() {
            Logger.warn(TAG, "socketStarted() ");
            HukuSessionCheck.getInstance().notifyWarning(768, "星屏设备局域网通信服务正等待第三方POS设备加入通信，如果长时间停在此步骤请检查：1.第三方POS设备和星屏设备是否在同一个路由器下;2.第三方POS设备局域网通信服务是否正常（可重启POS再试）;3.如果是windows设备，请确认是否已关闭防火墙;");
            // Starts probing for the POS 2 s after the socket is up; msgPing then reschedules
            // itself every 10 s.
            handler.removeMessages(msgPing);
            handler.sendEmptyMessageDelayed(msgPing, 2000);
        }

        @Override
        public void onError(Exception e) {
            Logger.errorFormat(TAG, "socketException() ", e);
            HukuSessionCheck.getInstance().notifyWarning(768, "局域网通信服务报错,报错原因：" + e.getMessage());
            // Stops the probe loop. Only onStarted or a request that finds no server address
            // starts it again.
            handler.removeMessages(msgPing);
        }

        @Override
        public void onMessage(String msg) {
            // Delivered on the socket's thread; handled on the main looper like the rest.
            handler.post(() -> onUdpMessage(msg));
        }

        // Parses one UDP message. udpType selects the action, and uuid is passed as msg.obj to the
        // requests it triggers. Empty messages are ignored, and non-JSON ones are logged and
        // dropped.
        private void onUdpMessage(String msg) {
            Logger.debug(TAG, "UdpManager ~ receiveUdpMulticast data:" + msg);
            if (!TextUtils.isEmpty(msg)) {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    int type = jsonObject.optInt("udpType", 0);
                    jsonObject.optString("version");
                    String data = jsonObject.optString("msg");
                    String time = jsonObject.optString("uuid");
                    // Any parsed LAN message stops dataHub, even one whose udpType matches no
                    // case.
                    dataHub.stop();
                    switch (type) {
                        case typeJoin:
                            notifyOnline(true);
                            PosOpenApiPrefs.setSwitchedBool(true);
                            // The join payload is JSON inside the msg field. If it is not, the
                            // JSONException ends handling after the online state has already been
                            // set.
                            JSONObject jsonMsg = new JSONObject(data);
                            httpIp = jsonMsg.optString("httpServerIp");
                            httpPort = jsonMsg.optString("httpServerPort");
                            Logger.debug(TAG, "receiveUdpMulticast: httpIp = " + httpIp + " , httpPort = " + httpPort);
                            HukuSessionCheck.getInstance().notifySuccess(768, "第三方POS设备已加入星屏通信服务，第三方POS设备IP+端口：" + httpIp + ":" + httpPort);
                            // A joined POS has given its address, so probing stops.
                            handler.removeMessages(msgPing);
                            // The polls started depend on the screen mode. Call mode polls calls;
                            // menu mode polls the menu chain and orders, plus calls when isTopMenu
                            // is true. Each first poll runs 1 s later without a uuid.
                            if (isCall()) {
                                handler.sendEmptyMessageDelayed(msgCall, 1000);
                                HukuSessionCheck.getInstance().notifySuccess(768, "星屏设备收到" + brandName + "POS请求叫号接口的通知命令");
                            } else if (isMenu()) {
                                handler.sendEmptyMessageDelayed(msgMenu, 1000);
                                handler.sendEmptyMessageDelayed(msgOrder, 1000);
                                HukuSessionCheck.getInstance().notifySuccess(768, "星屏设备收到" + brandName + "POS请求菜单数据接口的通知命令");
                                if (isTopMenu()) {
                                    handler.sendEmptyMessageDelayed(msgCall, 1000);
                                    HukuSessionCheck.getInstance().notifySuccess(768, "星屏设备收到" + brandName + "POS请求叫号和菜单接口的通知命令");
                                }
                            }
                            break;
                        case typeCallRequest:
                            if (isCall() || isTopMenu()) {
                                notifyStatus(1009, "星屏设备收到" + brandName + "POS请求叫号数据的通知命令");
                                // Drops any queued call poll, including the 310 s follow-up, so
                                // this request runs at once with the POS's uuid.
                                handler.removeMessages(msgCall);
                                handler.sendMessage(handler.obtainMessage(msgCall, time));
                            }
                            break;
                        case typeMenuRequest:
                        case typeMenuSoldOut:
                            if (isMenu()) {
                                // Menu and sold-out notifications both restart the same chain,
                                // sold-out first, then menu.
                                handler.sendMessage(handler.obtainMessage(msgMenu, time));
                                HukuSessionCheck.getInstance().notifySuccess(768, "星屏设备收到" + brandName + "POS请求菜单和沽清接口的通知命令");
                            }
                            break;
                        case typeOrderRequest:
                            if (isMenu()) {
                                // Orders are requested now and again 5 s later, both times with
                                // this uuid.
                                handler.sendMessageDelayed(handler.obtainMessage(msgOrder, time), 5000);
                                handler.sendMessage(handler.obtainMessage(msgOrder, time));
                                notifyStatus(1008, "星屏设备收到" + brandName + "POS请求实时订单数据的通知命令");
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Logger.errorFormat(TAG, "receiveUdpMulticast ~ bad data: ", e);
                }
            }
        }
    };

    /**
     * Forwards dataHub callbacks to this presenter, except call data, which is ignored, so call
     * numbers come only from the LAN path.
     */
    private final ViewListener callbackListener = new ViewListener() {

        @Override
        public void showCallData(JSONArray json) {
        }

        @Override
        public void showMenuData(JSONArray json) {
            notifyMenuData(json);
        }

        @Override
        public void onOnlineChanged(boolean online) {
            notifyOnline(online);
        }

        @Override
        public void onStatusMessage(int status, String message) {
            notifyStatus(status, message);
        }

        @Override
        public void onStatistics(int type, int value) {
            notifyStatistics(type, value);
        }
    };

    /**
     * Handler dispatch. msg.obj is null for messages queued with sendEmptyMessage or
     * sendEmptyMessageDelayed, such as the join-triggered and self-rescheduled polls.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case msgCall:
                String uuid = (String) msg.obj;
                requestCallList(uuid);
                break;
            case msgMenu:
                String skey = (String) msg.obj;
                requestSoldOut(skey);
                break;
            // Second step of the menu chain. obj is the map from onSoldOutResult, and its uuid
            // entry is read back for the menu request.
            case msgSoldOut:
                HashMap map = (HashMap) msg.obj;
                requestMenu(map, (String) map.get("uuid"));
                break;
            case msgOrder:
                String key = (String) msg.obj;
                requestOrder(key);
                break;
            case msgPing:
                // Multicast probe sent until a POS joins; it repeats every 10 s until the join
                // removes msgPing.
                udpManager.sendMulticast("{\"udpType\":999,\"version\":\"1.0\",\"msg\":\"tell me you ip\"}");
                handler.sendEmptyMessageDelayed(msgPing, 10000);
                break;
        }
    }


    @Override
    public void onNetworkConnected() {
        // groupId is only set by start2, so before start2 or after stop this does nothing.
        if (TextUtils.isEmpty(groupId)) return;
        udpManager.addListener(udpListener);
        udpManager.start();
    }

    @Override
    public void onNetworkDisconnected() {
        // Tears down the LAN side: stops the socket and the probe, drops a queued call poll and
        // cancels every in-flight request.
        udpManager.removeListener(udpListener);
        udpManager.stop();
        handler.removeMessages(msgPing);
        handler.removeMessages(msgCall);
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        if (orderRequest != null) {
            orderRequest.cancel();
            orderRequest = null;
        }
        if (callRequest != null) {
            callRequest.cancel();
            callRequest = null;
        }
        if (soldOutRequest != null) {
            soldOutRequest.cancel();
            soldOutRequest = null;
        }
    }

    @Override
    protected void onConfigUpdated(ConfigInfo config) {
        // Only brandId is taken from the config. A missing group or store section reports an error
        // and leaves the previous brandId in place.
        if (config == null) return;
        JSONObject groupInfo = config.get("huku_group_info");
        JSONObject shopInfo = config.get("huku_call");
        if (groupInfo == null) {
            HukuSessionCheck.getInstance().notifyError(256, brandName + "中台的集团ID、品牌ID或渠道ID没有配置");
            Logger.error(TAG, "baseUpdateConfig -> [huku_group_info] is null");
        } else if (shopInfo == null) {
            HukuSessionCheck.getInstance().notifyError(256, brandName + "中台的店铺ID没有配置");
            Logger.error(TAG, "baseUpdateConfig -> [huku_call] is null");
        } else {
            brandId = groupInfo.optString("brandId");
        }
    }

    @Override
    public void start2(String groupId, String storeId) {
        // Order matters here. The config is read first so brandId is current for the
        // excluded-brand check below, and groupId must be set before onNetworkConnected, which
        // returns on an empty groupId.
        super.start2(groupId, storeId);
        onConfigUpdated(configManager.getConfigInfo());
        this.groupId = groupId;
        this.storeId = storeId;
        dataHub.start2(groupId, storeId);
        Logger.debug(TAG, "start() groupId = " + groupId + " , storeId = " + storeId);
        // A screen in neither menu nor call mode stops here after reporting, with dataHub already
        // started.
        String startErrorMessage = "屏幕名称：" + screenName + ((isMenu() || isCall()) ? "，已按菜单或叫号模式启动" : "，不含menu或call，无法启动");
        if (isMenu() || isCall()) {
            HukuSessionCheck.getInstance().notifySuccess(512, startErrorMessage);
        } else {
            HukuSessionCheck.getInstance().notifyError(512, startErrorMessage);
            return;
        }
        // groupId selects the brand label and API path. Otherwise a brandId equal to
        // excludedBrandId ends start-up before any LAN traffic.
        if ("317964".equals(groupId)) {
            brandName = "悦饮";
            apiPath = "/pos/api/v1/teapos/shuTuo";
        } else if (TextUtils.equals(brandId, excludedBrandId)) {
            HukuSessionCheck.getInstance().notifyError(256, "");
            return;
        } else {
            brandName = "弧酷";
            apiPath = "/pos/api/v1/pos/shuTuo";
        }
        onNetworkConnected();
        if (!isMenu()) return;
        // Shows the last stored menu at once, before the POS answers; a missing or empty record is
        // skipped.
        menuStorage.getAllRecordsAsync(new MenuStorage.RecordsListener() {
            @Override
            public void onRecodes(MenuRecord record) {
                try {
                    if (record == null || record.json.length() == 0) return;
                    emptyJson.put("menu", record.json);
                    emptyJson.put("error_code", 200);
                    emptyJson.put("order", new JSONArray());
                    JSONArray result = new JSONArray();
                    result.put(emptyJson);
                    HukuSessionCheck.getInstance().notifyWarning(1536, "");
                    notifyMenuData(result);
                } catch (JSONException e) {
                    Logger.errorFormat(TAG, "onRecodes() ", e);
                }
            }
        });
        // Unit data from MiniProgramHelper arrives later and reaches pushMenuToScreen through
        // dataListener.
        posManager.addListener(dataListener);
        posManager.start2(groupId, storeId);
    }

    @Override
    public void stop() {
        super.stop();
        dataHub.stop();
        posManager.removeListener(dataListener);
        posManager.stop();
        httpIp = "";
        httpPort = "";
        groupId = null;
        storeId = null;
        onNetworkDisconnected();
    }

    /**
     * Fetches the call list with method=getcalllist; with no POS address it restarts probing
     * instead.
     */
    private void requestCallList(String uuid) {
        if (isServerUnset()) return;
        if (callRequest != null) {
            callRequest.cancel();
            callRequest = null;
        }
        String url = "http://" + httpIp + ":" + httpPort + apiPath + "?method=getcalllist";
        // 配置叫号接口的地址
        callRequest = new CallListApi(url, uuid).makeRequest((String result, NetCoreException error) -> {
            onCallListResult(uuid, result, error);
        });
    }

    /**
     * True when no POS address is known. As a side effect it sends a probe at once, which restarts
     * the 10 s probe loop.
     */
    private boolean isServerUnset() {
        boolean unset = TextUtils.isEmpty(httpIp) || TextUtils.isEmpty(httpPort);
        if (unset) {
            handler.removeMessages(msgPing);
            handler.sendEmptyMessage(msgPing);
        }
        return unset;
    }

    /**
     * Handles a call-list reply and always schedules the next poll 5*60*1000+10000 = 310000 ms
     * (310 s) later, even after an error. A reply that equals lastCallJson, fails to parse or
     * parses to null changes nothing. lastCallJson is only updated after a successful parse.
     */
    private void onCallListResult(String uuid, String json, NetCoreException error) {
        callRequest = null;
        handler.removeMessages(msgCall);
        handler.sendMessageDelayed(handler.obtainMessage(msgCall, uuid), 5 * 60 * 1000 + 10000);
        if (error != null) {
            String err = TextUtils.isEmpty(error.message) ? error.getMessage() : error.message;
            HukuSessionCheck.getInstance().notifyError(1285, "星屏屏幕请求第三方POS设备局域网叫号接口异常,错误码：" + error.code + "，异常原因：" + err);
        }
        if (json == null || TextUtils.equals(json, lastCallJson)) return;
        List<NewPosCall> posCallList;
        try {
            posCallList = gson.fromJson(json, new CallListTypeToken().getType());
        } catch (JsonParseException e) {
            Logger.errorFormat(TAG, "callApi() ", e);
            return;
        }
        if (posCallList == null) return;
        lastCallJson = json;
        HukuSessionCheck.getInstance().notifySuccess(1285, "第三方POS设备局域网叫号数据已同步到星屏屏幕，叫号号码总个数：" + posCallList.size() + "，更新时间：" + HukuSessionCheck.getInstance().getCurrentDate());
        List<NewPosCall> finalPosList = new ArrayList<>();
        // Marks ready calls that are newer than any seen before, checking them in list order. With
        // lastCalledTimestamp at 100 and ready calls at 150 then 120, the 150 call is marked and
        // raises the mark to 150, so the 120 call is not marked.
        for (NewPosCall posCall : posCallList) {
            long timestamp = posCall.calledTimestamp;
            // 标记比上次更新叫到的号
            if (TextUtils.equals(posCall.state, "ready") && timestamp > lastCalledTimestamp) {
                posCall.visitorStatus = "1314";
                lastCalledTimestamp = timestamp;
            }
            finalPosList.add(posCall);
        }
        // Sorted by NewPosCall's natural ordering, then reserialized with Gson for the JSON
        // rewriting below.
        Collections.sort(finalPosList);
        json = gson.toJson(finalPosList);
        try {
            JSONArray callList = new JSONArray(json);
            JSONArray result = new JSONArray();
            // Wraps each call's values string in a one-element array. For example, values A12
            // becomes [A12], and a missing field becomes an array holding one empty string.
            for (int i = 0; i < callList.length(); i++) {
                JSONObject callInfo = callList.getJSONObject(i);
                String value = callInfo.optString("values");
                callInfo.put("values", new JSONArray().put(value));
                result.put(callInfo);
            }
            // In top-menu mode the calls go into the shared envelope under call and are sent as
            // menu data, along with whatever menu and order entries it already holds.
            if (isTopMenu()) {
                emptyJson.put("call", result);
                JSONArray resultArray = new JSONArray();
                emptyJson.put("error_code", 200);
                resultArray.put(emptyJson);
                notifyMenuData(resultArray);
            } else {
                notifyCallData(result);
            }
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "callApi() ", e);
        }
    }

    /**
     * Fetches the menu with method=allfood and sends the sold-out map with the request.
     */
    private void requestMenu(HashMap map, String uuid) {
        if (isServerUnset()) return;
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        String url = "http://" + httpIp + ":" + httpPort + apiPath + "?method=allfood";
        // 配置菜单接口的地址
        menuRequest = new PosLanMenuApi(url, map, uuid).makeRequest((JSONArray result, NetCoreException error) -> {
            onMenuResult(result, error);
        });
    }

    /**
     * Reschedules the whole menu chain 300000 ms (5 min) later, whatever the outcome. The success
     * status is reported before the duplicate check, so an unchanged menu still updates the status
     * but is not pushed again.
     */
    private void onMenuResult(JSONArray menu, NetCoreException error) {
        menuRequest = null;
        handler.removeMessages(msgMenu);
        handler.sendEmptyMessageDelayed(msgMenu, 5 * 60 * 1000);
        if (error != null) {
            String err = TextUtils.isEmpty(error.message) ? error.getMessage() : error.message;
            HukuSessionCheck.getInstance().notifyError(1282, "菜单接口报错：错误码：" + error.code + "，异常原因：" + err);
            Logger.errorFormat(TAG, "menuApi  ", err);
        }
        if (menu == null || menu.length() == 0) return;
        HukuSessionCheck.getInstance().notifySuccess(1282, "第三方POS设备局域网菜品数据已同步到星屏屏幕，更新时间：" + HukuSessionCheck.getInstance().getCurrentDate());
        if (isSameData(menu, menuData)) return;
        try {
            notifyStatistics(0, 128);
            // Stores a copy made by reparsing the text, so menuData does not share the reply
            // array.
            menuData = new JSONArray(menu.toString());
            pushMenuToScreen();
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, e, "menuApi ");
        }
    }

    /**
     * Replaces the whole unit map, so foods missing from the new load lose their merged prices.
     * When foodName entries repeat, the last one wins.
     */
    private void onMiniProgramDataLoaded(List<MiniProgramData> menuList) {
        unitsByFoodName.clear();
        for (MiniProgramData menu : menuList) {
            unitsByFoodName.put(menu.foodName, menu.units);
        }
        pushMenuToScreen();
    }

    /**
     * Fetches live orders with method=getcurrentorder. Nothing here re-polls; new requests come
     * only from UDP order requests and the join.
     */
    private void requestOrder(String uuid) {
        if (isServerUnset()) return;
        if (orderRequest != null) {
            orderRequest.cancel();
            orderRequest = null;
        }
        String url = "http://" + httpIp + ":" + httpPort + apiPath + "?method=getcurrentorder";
        // 配置实时订单接口的地址
        orderRequest = new PosLanOrderApi(url, uuid).makeRequest((JSONArray result, NetCoreException error) -> {
            onOrderResult(result, error);
        });
    }

    /**
     * An error ends handling here without touching the envelope. A non-null order array is stored
     * in the envelope, but it is only pushed once menuData exists.
     */
    private void onOrderResult(JSONArray order, NetCoreException error) {
        orderRequest = null;
        if (error != null) {
            String err = TextUtils.isEmpty(error.message) ? error.getMessage() : error.message;
            HukuSessionCheck.getInstance().notifyError(1284, "错误码：" + error.code + "，异常原因：" + err);
            Logger.error(TAG, "orderApi() ~ " + err);
            return;
        }
        if (order != null) {
            try {
                emptyJson.put("order", order);
                JSONArray finalArray = new JSONArray();
                emptyJson.put("error_code", 200);
                finalArray.put(emptyJson);
                if (menuData != null) {
                    notifyMenuData(finalArray);
                    HukuSessionCheck.getInstance().notifySuccess(1284, "星屏设备和" + brandName + "POS成功建立通信，实时订单显示功能正在运行，若不显示数据，请联系技术人员检查模板是否正常，更新时间："
                            + HukuSessionCheck.getInstance().getCurrentDate());
                } else {
                    HukuSessionCheck.getInstance().notifyError(1284, "星屏设备请求第三方POS设备局域网实时订单接口正常但菜单数据获取超时，所以不能显示实时订单数据！");
                }
            } catch (JSONException e) {
                Logger.errorFormat(TAG, "orderApi() ", e);
            }
        }
    }

    /**
     * First step of the menu chain: fetches sold-out items with method=getsoldout. Its result
     * queues msgSoldOut, which then requests the menu.
     */
    private void requestSoldOut(String uuid) {
        if (isServerUnset()) return;
        if (soldOutRequest != null) {
            soldOutRequest.cancel();
            soldOutRequest = null;
        }
        String url = "http://" + httpIp + ":" + httpPort + apiPath + "?method=getsoldout";
        // 配置售罄接口的地址
        soldOutRequest = new PosLanSoldOutApi(url, uuid).makeRequest((HashMap result, NetCoreException error) -> {
            onSoldOutResult(uuid, result, error);
        });
    }

    /**
     * Both branches continue the chain, so the menu is still requested when the sold-out call
     * fails. On error the map, created if absent, gets the uuid so requestMenu can read it. On
     * success a null map keeps the previous soldOutMap.
     */
    private void onSoldOutResult(String uuid, HashMap soldOutJson, NetCoreException error) {
        soldOutRequest = null;
        if (error != null) {
            if (soldOutJson == null) {
                soldOutJson = new HashMap();
            }
            String err = TextUtils.isEmpty(error.message) ? error.getMessage() : error.message;
            HukuSessionCheck.getInstance().notifyError(1281, "局域网沽清接口报错，错误码：" + error.code + "，异常原因：" + err);
            soldOutJson.put("uuid", uuid);
            Logger.errorFormat(TAG, "soldOutAPi", err);
            Message msg = handler.obtainMessage(msgSoldOut, soldOutJson);
            handler.sendMessage(msg);
        } else {
            if (soldOutJson != null) {
                soldOutMap = soldOutJson;
            }
            HukuSessionCheck.getInstance().notifySuccess(1281, "第三方POS设备局域网售罄数据已同步到星屏屏幕，更新时间："
                    + HukuSessionCheck.getInstance().getCurrentDate() + "，目前已售罄商品数量：" + soldOutMap.size());
            Message msg = handler.obtainMessage(msgSoldOut, soldOutMap);
            handler.sendMessage(msg);
        }
    }

    /**
     * Pushes the menu, preferring the version with merged unit prices, and saves it through
     * menuStorage under the record name hllDataServer, which start2 reads back. It returns without
     * pushing when there is no menu yet.
     */
    private void pushMenuToScreen() {
        try {
            JSONArray menuJson = buildMenuJson();
            final MenuRecord record;
            if (menuJson != null) {
                emptyJson.put("menu", menuJson);
                record = new MenuRecord("hllDataServer", menuJson);
            } else if (menuData != null && menuData.length() != 0) {
                emptyJson.put("menu", menuData);
                record = new MenuRecord("hllDataServer", menuData);
            } else {
                return;
            }
            emptyJson.put("error_code", 200);
            JSONArray result = new JSONArray();
            result.put(emptyJson);
            notifyMenuData(result);
            menuStorage.addUpdateRecord(record);
            HukuSessionCheck.getInstance().notifySuccess(1536, "星屏设备和" + brandName + "POS成功建立通信，" + brandName + "POS的售罄功能正在运行中...,若不显示数据，请联系技术人员检查模板！");
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, e, "menuApi ");
        }
    }

    /**
     * Merges MiniProgramHelper units into a fresh Gson copy of menuData, matching foods by
     * foodName and units by unitKey. A matching unit gets miniProgramPrice set to
     * appExclusivePrice. An unmatched unit is appended with every price field set to
     * appExclusivePrice. For example, menu units a, b and loaded units b, c give a, b (with
     * miniProgramPrice), c. Returns null when there is no menu.
     */
    private JSONArray buildMenuJson() throws JSONException {
        if (menuData == null || menuData.length() == 0) {
            return null;
        }
        Type type = new TypeToken<List<MenuData>>(){}.getType();
        List<MenuData> menus = gson.fromJson(menuData.toString(), type);
        for (int i = 0; i < menus.size(); i++) {
            MenuData menu = menus.get(i);
            List<MiniProgramData.UnitsDTO> units = (List<MiniProgramData.UnitsDTO>) unitsByFoodName.get(menu.foodName);
            if (units == null || units.isEmpty()) continue;
            for (MiniProgramData.UnitsDTO unit : units) {
                boolean found = false;
                for (int k = 0; k < menu.units.size(); k++) {
                    MenuData.UnitsBean exists = menu.units.get(k);
                    if (TextUtils.equals(exists.unitKey, unit.unitKey)) {
                        exists.miniProgramPrice = unit.appExclusivePrice;
                        menu.units.set(k, exists);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MenuData.UnitsBean added = new MenuData.UnitsBean();
                    added.price = unit.appExclusivePrice;
                    added.unit = unit.unit;
                    added.unitKey = unit.unitKey;
                    added.vipPrice = unit.appExclusivePrice;
                    added.originalPrice = unit.appExclusivePrice;
                    added.miniProgramPrice = unit.appExclusivePrice;
                    menu.units.add(added);
                }
            }
            menus.set(i, menu);
        }
        String jsonString = gson.toJson(menus);
        return new JSONArray(jsonString);
    }
}
