/*
 * Connects to a POS server on the local network: it finds the server's HTTP address over UDP
 * multicast, then pulls sold-out, menu, live-order and call-number data over HTTP and passes them
 * to the presenter's listeners. Everything runs on the presenter's handler: UDP packets are posted
 * to it, and each fetch is a handler message whose response callback schedules the next poll. A
 * sold-out fetch always leads to a menu fetch, which queues the next sold-out fetch five minutes
 * later, and the call list re-queues itself every 310 seconds. Requests are refused until a
 * handshake has filled httpServerIp and httpServerPort, and a refused request restarts the
 * multicast ping. Menu, order and call results are merged into the shared emptyJson object before
 * being sent.
 */
package com.dorsazo.callnum.shuyi.menu;

import app.callnum.api.CallListApi;
import app.callnum.api.PosLanMenuApi;
import app.callnum.api.PosLanOrderApi;
import app.callnum.api.PosLanSoldOutApi;
import app.callnum.presenter.CallNumPresenter;
import app.udp.ThirdPartyUdpHelper;
import app.util.Logger;
import app.util2.PosOpenApiPrefs;

import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.pelvatix.menu.MenuStorage;
import com.dorsazo.callnum.hukupos.bean.NewPosCall;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POS对接
 */

public class ShuYiLocalPosHelper extends CallNumPresenter {
    private final String TAG = "ShuYiLocalPosHelper";
    private String storeId;
    private String storeName;
    private final ThirdPartyUdpHelper udpHelper = ThirdPartyUdpHelper.getInstance();
    private String httpServerIp;//局域网服务端ip
    private String httpServerPort;//局域网服务端口号
    private String apiPath = "/pos/api/v1/pos/shuTuo";
    /**
     * Handler message codes: MSG_MENU and MSG_ORDER work out to 0x201 and 0x202, so all five codes
     * stay distinct.
     */
    private final int MSG_SOLD_OUT = 0x200;//菜单售罄
    private final int MSG_MENU = MSG_SOLD_OUT + 1;//菜单数据
    private final int MSG_ORDER = MSG_SOLD_OUT + 2;//实时订单数据
    private final int MSG_CALL_LIST = 0x300;//叫号数据
    private final int MSG_UDP_PING = 0x301;//udp ping

    /**
     * Handles of in-flight HTTP calls: each request method cancels its own handle before starting
     * a new call, and each response callback clears it, so at most one call of each kind is
     * outstanding.
     */
    private CancelableTask menuRequest;
    private CancelableTask callListRequest;
    private CancelableTask orderRequest;
    private CancelableTask soldOutRequest;


    /**
     * Parameters from the last successful sold-out response, reused for the menu request when a
     * later success returns null; it starts as an empty map so the first menu request has a map to
     * read from.
     */
    private HashMap lastSoldOutParams = new HashMap();//上一次售罄数据
    /**
     * Independent copy of the last menu sent, used to skip unchanged menus and, while null, to
     * hold back order data.
     */
    private JSONArray lastMenuData;//上一次菜单数据
    /**
     * Raw call-list body last accepted; an identical body is dropped before parsing.
     */
    private String lastCallListJson;//上一次叫号数据
    /**
     * Static, so it is shared by every instance and survives stop(); a ready entry whose
     * calledTimestamp is not above it is not marked again.
     */
    private static long lastCalledTimestamp;//上一次已叫的timestamp

    /**
     * udpType：888为局域网服务端ip和端口，其余为推送类型
     */
    private final int UDP_TYPE_HANDSHAKE = 888;
    /**
     * 9991 and 9994 are handled the same way.
     */
    private final int UDP_TYPE_MENU = 9991;
    private final int UDP_TYPE_MENU_ALT = 9994;
    private final int UDP_TYPE_ORDER = 9992;
    private final int UDP_TYPE_CALL = 9993;

    /**
     * Drives discovery: once the socket starts it begins the ping loop, and each incoming packet
     * is dispatched by its udpType.
     */
    ThirdPartyUdpHelper.Listener udpListener = new ThirdPartyUdpHelper.Listener() {
        @Override
        public void onStarted() {
            Logger.warn(TAG, "socketStarted() ");
            // Clearing first keeps a restarted socket from leaving two ping loops queued.
            handler.removeMessages(MSG_UDP_PING);
            handler.sendEmptyMessageDelayed(MSG_UDP_PING, 2000);//请求局域网服务端的IP和端口
        }

        @Override
        public void onMessage(String message) {
            // Delivered on the socket's thread; handled on the main looper like the rest.
            handler.post(() -> onUdpMessage(message));
        }

        private void onUdpMessage(String message) {
            Logger.debug(TAG, "ThirdPartyUDPHelper ~ receiveUdpMulticast data:" + message);
            if (!TextUtils.isEmpty(message)) {
                try {
                    JSONObject jsonData = new JSONObject(message);
                    // A missing udpType gives 0, which matches no case, so apart from stopping
                    // posConnector the packet is ignored.
                    int udpType = jsonData.optInt("udpType", 0);
                    String version = jsonData.optString("version");//POS的版本
                    String msg = jsonData.optString("msg");//内容
                    String uuid = jsonData.optString("uuid");
                    // Every packet that parses as JSON stops posConnector, whatever its type.
                    posConnector.stop();
                    switch (udpType) {
                        case UDP_TYPE_HANDSHAKE://初始握手交互
                            notifyOnline(true);
                            PosOpenApiPrefs.setSwitchedBool(true);
                            // If msg is not JSON, the exception leaves the address unchanged and
                            // the ping keeps running, although the online flag has already been
                            // set.
                            JSONObject data = new JSONObject(msg);
                            httpServerIp = data.optString("httpServerIp");
                            httpServerPort = data.optString("httpServerPort");
                            Logger.debug(TAG, "receiveUdpMulticast: httpIp = " + httpServerIp + " , httpPort = " + httpServerPort);
                            // The address is now known, so the ping loop ends here.
                            handler.removeMessages(MSG_UDP_PING);
                            // Call mode takes precedence; top-menu mode is a menu mode that also
                            // polls the call list.
                            if (isCall()) {
                                handler.sendEmptyMessageDelayed(MSG_CALL_LIST, 1000);
                                notifyStatus(1003, "恒远设备和" + storeName + "POS成功建立通信，正在请求叫号接口");
                            } else if (isMenu()) {
                                // Sold-out is requested rather than the menu because the sold-out
                                // response triggers the menu fetch.
                                handler.sendEmptyMessageDelayed(MSG_SOLD_OUT, 1000);
                                handler.sendEmptyMessageDelayed(MSG_ORDER, 1000);
                                notifyStatus(1004, "恒远设备和" + storeName + "POS成功建立通信，正在请求菜单数据接口");
                                if (isTopMenu()) {
                                    handler.sendEmptyMessageDelayed(MSG_CALL_LIST, 1000);
                                    notifyStatus(1003, "恒远设备和" + storeName + "POS成功建立通信，正在请求叫号和菜单接口");
                                }
                            }
                            break;
                        case UDP_TYPE_MENU:
                        case UDP_TYPE_MENU_ALT://菜单信息推送
                            if (isMenu()) {
                                // Sent at once with the pushed uuid; it goes through sold-out
                                // first, and that response then triggers the menu request.
                                handler.sendMessage(handler.obtainMessage(MSG_SOLD_OUT, uuid));
                                notifyStatus(1007, "恒远设备和" + storeName + "POS成功建立通信，正在获取菜单数据");
                            }
                            break;
                        case UDP_TYPE_ORDER://已点订单信息推送
                            if (isMenu()) {
                                // Two fetches are queued, one now and one 5 seconds later;
                                // requestOrder cancels any order call still running, so the later
                                // fetch supersedes the earlier one.
                                handler.sendMessageDelayed(handler.obtainMessage(MSG_ORDER, uuid), 5000);
                                handler.sendMessage(handler.obtainMessage(MSG_ORDER, uuid));
                                notifyStatus(1008, "恒远设备和" + storeName + "POS成功建立通信，正在获取实时订单数据");
                            }
                            break;
                        case UDP_TYPE_CALL://叫号信息推送
                            if (isCall() || isTopMenu()) {
                                notifyStatus(1009, "恒远设备和" + storeName + "POS成功建立通信，正在通过监听广播的方式获取叫号数据");
                                // Dropping the queued poll lets this pushed fetch replace it, and
                                // its response schedules the next 310-second poll.
                                handler.removeMessages(MSG_CALL_LIST);
                                handler.sendMessage(handler.obtainMessage(MSG_CALL_LIST, uuid));
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Logger.errorFormat(TAG, "receiveUdpMulticast JSONException ~ ", e);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.errorFormat(TAG, "socketException() ", e);
            // A socket error stops the pinging; it restarts on the next onStarted or when a
            // request finds the address missing.
            handler.removeMessages(MSG_UDP_PING);
        }
    };
    //udp end

    private final ViewListener posListener = new ViewListener() {

        @Override
        public void onOnlineChanged(boolean isOnline) {
            notifyOnline(isOnline);
        }

        @Override
        public void onStatusMessage(int code, String msg) {
            notifyStatus(code, msg);
        }

        @Override
        public void showMenuData(JSONArray data) {
            notifyMenuData(data);
        }

        @Override
        public void showCallData(JSONArray data) {
        }

        @Override
        public void onStatistics(int what, int value) {
            notifyStatistics(what, value);
        }

    };

    /**
     * Second connector, started in menu mode; every UDP packet from the LAN server stops it.
     */
    private final NewRenteRenHelper posConnector;

    public ShuYiLocalPosHelper() {
        super();
        posConnector = new NewRenteRenHelper();
        // Registered at construction, so posConnector's status, menu and statistics events reach
        // this presenter's listeners as soon as it runs.
        posConnector.addListener(posListener);
    }

    @Override
    protected void onConfigUpdated(ConfigInfo curConfig) {

    }

    @Override
    public void start2(String accountId, String storeId) {
        super.start2(accountId, storeId);
        this.storeId = storeId;
        Logger.debug(TAG, "start() storeId = " + storeId);
        // Only menu modes continue; other modes return before this method starts UDP discovery.
        if (!isMenu()) return;
        this.storeName = "清茗";
        posConnector.start2(accountId, storeId);
        notifyStatus(1100, storeName + "平台启动完成，正在请求菜单数据接口");
        // Shows the stored menu before the LAN server answers: record.json becomes the "menu" part
        // with an empty "order" array, and a record with empty json is ignored.
        menuStorage.getAllRecordsAsync(new MenuStorage.RecordsListener() {
            @Override
            public void onRecodes(MenuRecord record) {
                try {
                    if (record != null) {
                        if (record.json.length() != 0) {
                            emptyJson.put("menu", record.json);
                            emptyJson.put("error_code", 200);
                            emptyJson.put("order", new JSONArray());
                            JSONArray menuArray = new JSONArray();
                            menuArray.put(emptyJson);
                            notifyMenuData(menuArray);
                        }
                    }
                } catch (JSONException e) {
                    Logger.errorFormat(TAG, "onRecodes() ", e);
                }
            }
        });
        // Starts UDP discovery; fresh menu data arrives only after the handshake.
        onNetworkConnected();
    }

    @Override
    public void onMessage(Message msg) {
        // msg.obj carries the uuid pushed over UDP, or null for scheduled and handshake-started
        // fetches.
        switch (msg.what) {
            case MSG_SOLD_OUT://售罄，之后请求菜单
                String soldOutUUID = (String) msg.obj;
                requestSoldOut(soldOutUUID);
                break;
            case MSG_MENU://菜单
                // MSG_MENU always carries the HashMap built in onSoldOutResponse, and that map's
                // "uuid" entry becomes the uuid of the menu call.
                HashMap obj = (HashMap) msg.obj;
                requestMenu(obj, (String) obj.get("uuid"));
                break;
            case MSG_ORDER://实时订单列表 ~ 9992
                String orderUUID = (String) msg.obj;
                requestOrder(orderUUID);
                break;
            case MSG_CALL_LIST://获取叫号接口 ~ 9993
                String callUUID = (String) msg.obj;
                requestCallList(callUUID);
                break;
            case MSG_UDP_PING:
                // Multicast query asking the LAN server for its address; only a handshake, onError
                // or a disconnect removes the next queued one.
                String udpDat = "{\"udpType\":999,\"version\":\"1.0\",\"msg\":\"tell me you ip\"}";
                udpHelper.sendMulticast(udpDat);//每10s发送一次
                handler.sendEmptyMessageDelayed(MSG_UDP_PING, 10000);
                break;
        }
    }

    @Override
    public void onNetworkConnected() {
        udpHelper.addListener(udpListener);
        udpHelper.start();
    }

    @Override
    public void onNetworkDisconnected() {
        // Tears down everything queued or in flight; onNetworkConnected only restarts UDP, so
        // polling resumes only after the next handshake.
        udpHelper.removeListener(udpListener);
        udpHelper.stop();
        handler.removeMessages(MSG_UDP_PING);
        handler.removeMessages(MSG_CALL_LIST);
        handler.removeMessages(MSG_SOLD_OUT);
        handler.removeMessages(MSG_MENU);
        handler.removeMessages(MSG_ORDER);
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        if (orderRequest != null) {
            orderRequest.cancel();
            orderRequest = null;
        }
        if (callListRequest != null) {
            callListRequest.cancel();
            callListRequest = null;
        }
        if (soldOutRequest != null) {
            soldOutRequest.cancel();
            soldOutRequest = null;
        }
    }

    @Override
    public void stop() {
        super.stop();
        posConnector.stop();
        // Clearing the address makes every request refuse until a new handshake arrives.
        httpServerIp = "";
        httpServerPort = "";
        storeId = null;
        onNetworkDisconnected();
    }

    /**
     * 菜单
     */
    private void requestMenu(HashMap params, String UUID) {
        // params are the sold-out parameters handed to PosLanMenuApi; UUID is null unless the
        // chain began with a UDP push.
        if (isServerAddressMissing()) return;
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        // All four endpoints share a base URL built from the handshake address and apiPath, and
        // differ only in the method query.
        String url = "http://" + httpServerIp + ":" + httpServerPort + apiPath + "?method=allfood";
        menuRequest = new PosLanMenuApi(url, params, UUID).makeRequest((JSONArray data, NetCoreException ex) -> onMenuResponse(data, ex));

    }

    /**
     * 返回菜单，需要与售罄相匹配
     */
    private void onMenuResponse(JSONArray response, NetCoreException ex) {
        menuRequest = null;
        handler.removeMessages(MSG_SOLD_OUT);
        // Queued before any error check, so the sold-out and menu cycle repeats every 300000 ms,
        // that is 5 minutes, even after failures.
        handler.sendEmptyMessageDelayed(MSG_SOLD_OUT, 300000);//5分钟获取一次售罄和菜单
        // The error is reported but does not end the method, so a non-empty response is still
        // processed.
        if (ex != null) {
            ex.printStackTrace();
            Logger.errorFormat(TAG, "menuApi  ", ex.getMessage());
            notifyStatus(1012, "恒远设备和" + storeName + "POS成功建立通信，正在运行中...," +
                    "菜单数据请求异常：code = " + ex.code + "错误信息：" + ex.message);
        }
        if (response == null || response.length() == 0)
            return;
        // An unchanged menu is not sent again.
        if (isSameData(response, lastMenuData))
            return;
        try {
            notifyStatistics(0, 128);
            // Re-parsing the string makes an independent copy, so later changes to response, which
            // is also stored in emptyJson, do not alter this comparison baseline.
            lastMenuData = new JSONArray(response.toString());
            emptyJson.put("menu", response);
            emptyJson.put("error_code", 200);
            JSONArray menuArray = new JSONArray();
            menuArray.put(emptyJson);
            // Stored so that start2 can show it on the next start.
            MenuRecord record = new MenuRecord("hllDataServer", response);
            menuStorage.addUpdateRecord(record);
            notifyMenuData(menuArray);
            notifyStatus(1013, "恒远设备和" + storeName + "POS成功建立通信，" +
                    storeName + "POS的售罄功能正在运行中...,若不显示数据，请联系技术人员检查模板！");
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "menuApi ", e);
        }
    }

    /**
     * 获取实时订单
     */
    private void requestOrder(String UUID) {
        if (isServerAddressMissing()) return;
        if (orderRequest != null) {
            orderRequest.cancel();
            orderRequest = null;
        }
        String url = "http://" + httpServerIp + ":" + httpServerPort + apiPath + "?method=getcurrentorder";
        orderRequest = new PosLanOrderApi(url, UUID).makeRequest((JSONArray data, NetCoreException ex) -> onOrderResponse(data, ex));
    }

    /**
     * 返回订单
     *
     */
    private void onOrderResponse(JSONArray response, NetCoreException ex) {
        // Nothing here queues another order poll, so new order fetches come only from the
        // handshake or a 9992 push.
        orderRequest = null;
        if (ex != null) {
            Logger.error(TAG, "orderApi() ~ " + ex.message);
            notifyStatus(1015, "恒远设备和" + storeName + "POS成功建立通信，实时订单请求报错..." +
                    ",error = " + ex.message);
            return;
        }
        // A null response sends nothing, while an empty array still replaces the "order" part.
        if (response != null) {
            try {
                emptyJson.put("order", response);
                JSONArray orderDataArray = new JSONArray();
                emptyJson.put("error_code", 200);
                orderDataArray.put(emptyJson);
                // Orders are sent only once a menu has arrived during this run; the stored menu
                // shown in start2 does not set lastMenuData.
                if (lastMenuData != null) {
                    notifyMenuData(orderDataArray);
                    notifyStatus(1015, "恒远设备和" + storeName + "POS成功建立通信，" +
                            "实时订单显示功能正在运行...,若不显示数据，请联系技术人员检查模板是否正常!");
                } else {
                    notifyStatus(1019, "恒远设备和" + storeName + "POS成功建立通信，" +
                            "实时订单数据获取成功,但菜单数据获取超时，所以不能显示实时订单数据！");
                }
            } catch (JSONException e) {
                Logger.errorFormat(TAG, "orderApi() ", e);
            }
        }
    }

    /**
     * 叫号列表
     */
    private void requestCallList(String UUID) {
        if (isServerAddressMissing()) return;
        if (callListRequest != null) {
            callListRequest.cancel();
            callListRequest = null;
        }
        String url = "http://" + httpServerIp + ":" + httpServerPort + apiPath + "?method=getcalllist";
        // UUID is captured so that the 310-second follow-up poll reuses it.
        callListRequest = new CallListApi(url, UUID).makeRequest((String data, NetCoreException ex) -> onCallListResponse(UUID, data, ex));
    }

    /**
     * 返回叫号信息
     */
    private void onCallListResponse(String UUID, String data, NetCoreException ex) {
        callListRequest = null;

        // The next poll is queued before the error and duplicate checks, so polling continues
        // every 310 s whatever the outcome.
        handler.removeMessages(MSG_CALL_LIST);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CALL_LIST, UUID), 310 * 1000);
        if (ex != null) {
            notifyStatus(1010, "恒远设备和" + storeName + "POS成功建立通信，叫号请求异常：code = " + ex.code + ",错误信息 = " + ex.message);
        }
        if (data == null) {
            return;
        }
        // Identical bodies are skipped; lastCallListJson changes only after a successful parse, so
        // a malformed body is tried in full again next time.
        if (TextUtils.equals(data, lastCallListJson))
            return;
        List<NewPosCall> orderList;
        try {
            orderList = gson.fromJson(data, new NewPosCallListTypeToken().getType());
        } catch (RuntimeException e) {
            Logger.errorFormat(TAG, "callApi() ", e);
            return;
        }
        if (orderList == null) {
            return;
        }
        lastCallListJson = data;
        List<NewPosCall> callList = new ArrayList<>();
        for (NewPosCall call : orderList) {
            // Marks newly called ready entries in list order. With lastCalledTimestamp at 50 and
            // ready timestamps 100, 90, 120, the 100 and 120 entries get "1314" but 90 does not,
            // because the bar has risen to 100 by then.
            if (TextUtils.equals(call.state, "ready") && call.calledTimestamp > lastCalledTimestamp) {
                call.visitorStatus = "1314";
                lastCalledTimestamp = call.calledTimestamp;
            }
            callList.add(call);
        }
        // Sorted by NewPosCall's own ordering before being serialised again.
        Collections.sort(callList);
        data = gson.toJson(callList);
        try {
            JSONArray callArray = new JSONArray(data);
            JSONArray temp = new JSONArray();
            for (int i = 0; i < callArray.length(); i++) {
                JSONObject json = callArray.getJSONObject(i);
                // Each "values" string is wrapped in a one-element array, so "A12" becomes
                // ["A12"]; a missing field becomes [""] because optString returns an empty string.
                String values = json.optString("values");
                json.put("values", new JSONArray().put(values));
                temp.put(json);
            }

            // Top-menu mode merges the list into emptyJson as "call", alongside menu and order;
            // plain call mode sends it on its own.
            if (isTopMenu()) {
                emptyJson.put("call", temp);
                JSONArray array = new JSONArray();
                emptyJson.put("error_code", 200);
                array.put(emptyJson);
                notifyMenuData(array);
            } else {
                notifyCallData(temp);
            }
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "callApi() ", e);
        }
    }

    /**
     * 售罄
     */
    private void requestSoldOut(String porposApiUUID) {
        if (isServerAddressMissing()) return;
        if (soldOutRequest != null) {
            soldOutRequest.cancel();
            soldOutRequest = null;
        }
        String url = "http://" + httpServerIp + ":" + httpServerPort + apiPath + "?method=getsoldout";
        soldOutRequest = new PosLanSoldOutApi(url, porposApiUUID).makeRequest((HashMap data, NetCoreException ex) -> onSoldOutResponse(porposApiUUID, data, ex));
    }

    /**
     * 返回售罄
     */
    private void onSoldOutResponse(String uuid, HashMap data, NetCoreException ex) {
        // A menu request follows in both branches, so a failed sold-out lookup never blocks the
        // menu.
        soldOutRequest = null;
        if (ex != null) {
            // On failure the returned map, or a fresh one, is tagged with this uuid, and
            // lastSoldOutParams is left as it was.
            if (data == null) {
                data = new HashMap();
            }
            data.put("uuid", uuid);
            Logger.errorFormat(TAG, "soldOutAPi", ex.message);
            Message msg = handler.obtainMessage(MSG_MENU, data);
            handler.sendMessage(msg);
        } else {
            // On success a null map falls back to the previous parameters; this branch adds no
            // uuid, so the menu call uses whatever "uuid" entry the map already holds.
            if (data != null) {
                lastSoldOutParams = data;
            }
            Message msg = handler.obtainMessage(MSG_MENU, lastSoldOutParams);
            handler.sendMessage(msg);
        }

    }

    /**
     * 请求接口需要判断IP和端口
     */
    private boolean isServerAddressMissing() {
        // Both fields must be non-empty; when either is missing, a ping is sent at once and the
        // 10-second ping loop starts again.
        boolean missing = TextUtils.isEmpty(httpServerIp) || TextUtils.isEmpty(httpServerPort);
        if (missing) {
            handler.removeMessages(MSG_UDP_PING);
            handler.sendEmptyMessage(MSG_UDP_PING);
        }
        return missing;
    }
}
