/*
 * Runs an HTTP server and a UDP manager on port 41210 so that external systems can push call
 * numbers, table queues and menu/order data to the screen, and turns each push into a JSONArray
 * passed to notifyNewCall. onStartup registers network and screen listeners and calls onInit. A
 * lost connection calls stopServer and a restored one calls onInit again. Server callbacks go
 * through serverListener: queue lists are converted by parseHLLTableCallList, and menu pushes go
 * through notifyMenu, which also saves the menu via MenuStorage. Call-number JSON is posted to a
 * main-looper Handler before notifyRequestData merges it into cacheDataArray, so later pushes
 * build on earlier ones.
 */
package com.dorsazo.callnum.httpserver;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.screen.ScreenClient2;
import app.screen.ScreenListener;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.httpserver.bean.MenuOrderData;
import com.dorsazo.callnum.httpserver.bean.RequestData;
import com.dorsazo.callnum.httpserver.bean.TableCallData;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpServerCallnum extends CallnumModule {
    private final String TAG = "HttpServerCallnum";
    private final int PORT = 41210;
    private final UDPManager udpManager = UDPManager.get();
    private HttpServer simpleHttpServer;
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    private final ScreenClient2 mScreenClient = ScreenClient2.getInstance();

    /**
     * Name of the screen the UDP manager was last started for; null means not started or stopped,
     * and a matching name prevents a second start for the same screen.
     */
    private String screenName = null;

    private final String MENU = "menu";
    private final String CALL = "call";
    private final String ORDER = "order";
    private final String STATUS = "error_code";
    private final int STATUS_CODE_OK = 200;
    /**
     * One object reused across pushes, holding the menu, the order and the error_code;
     * notifyMenu(order) replaces only the order and status, so the last menu stays until a
     * non-empty menu replaces it.
     */
    private final JSONObject menuOrderObject = new JSONObject();

    private final MenuStorage menuStorage = new MenuStorage();

    public HttpServerCallnum() {
        super("httpserver", "waitready", 1, "shutuoserver_call");
    }

    private final ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onScreenInfoChanged(ScreenInfo si, String oldScreenName) {
            Logger.debug(TAG, "ScreenListener() screenInfoChanged -> newScreenName = "
                    + si.getName() + " oldScreenName = " + screenName);
            // Any switch away from a known screen stops UDP first, even if the new screen also
            // qualifies.
            if (screenName!= null && !screenName.equals(si.getName())) {
                Log.e(TAG, "onScreenInfoChanged() stop ");
                udpManager.onStop();
            }

            if (!si.getName().equals(screenName)) {
               // Here only names containing "menu" restart UDP, while onInit also accepts names
               // containing "call".
               if (si.getName().contains(MENU)) {
                   Log.d(TAG, "onScreenInfoChanged() start ");
                   udpManager.onStart(PORT);
                   screenName = si.getName();
               }
            }
        }

        @Override
        public void onScreenFetchStateChanged(ScreenFetchState st) {
        }

        @Override
        public void onOnOffChanged(List<OnOffs> allStates) {
        }
    };

    /**
     * A reconnect rebuilds the server through onInit; a disconnect tears down both the server and
     * UDP.
     */
    private final NetworkMonitor.NetworkListener mNetworkListener =
            (isConnected, networkType, networkName) -> {
                if (isConnected) {
                    onInit();
                } else {
                    stopServer();
                }
            };

    /**
     * Merged state for the JSON call-number path; notifyRequestData replaces or merges into it and
     * reposts the whole array each time.
     */
    private JSONArray cacheDataArray = new JSONArray();
    /**
     * Merged state for the RequestData path, kept apart from cacheDataArray.
     */
    private List<RequestData.Data> cacheDataList = new ArrayList<>();

    /**
     * Merges an incremental push into cacheDataArray by itemId. A matching item is replaced in
     * place, or removed if its values are missing or empty; an unmatched item is appended only
     * when its values are non-empty. Example: cache [A{values:[1]}, B{values:[2]}] and update
     * [B{values:[]}, C{values:[3]}] give [A, C]. The result is a copy made through a string
     * round-trip.
     */
    private JSONArray addUpdateJSONArray(JSONArray jsonArray) throws JSONException {

        // 清除上一次的叫号标记
        for (int k = 0; k < cacheDataArray.length(); k++) {
            JSONObject dataArr = cacheDataArray.getJSONObject(k);
            if (dataArr.optBoolean("call")) {
                dataArr.put("call",false);
                cacheDataArray.put(k,dataArr);
            }
        }

        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject jsonObjectUpdate = jsonArray.getJSONObject(j);
            String itemIdUpdata = jsonObjectUpdate.getString("itemId");
            JSONArray valuesArrayUpdata = jsonObjectUpdate.optJSONArray("values");
            Log.d(TAG, "addUpdateJSONArray()  itemId = " + itemIdUpdata);
            boolean isSame = false;
            for (int i = 0; i < cacheDataArray.length(); i++) {
                JSONObject jsonObjectCache = cacheDataArray.getJSONObject(i);
                String itemIdCache = jsonObjectCache.getString("itemId");
                if (TextUtils.equals(itemIdUpdata, itemIdCache)) {
                    isSame = true;

                    cacheDataArray.put(i, jsonObjectUpdate);
                    valuesArrayUpdata = jsonObjectUpdate.optJSONArray("values");
                    Logger.debug(TAG, "addUpdateJSONArray() values = " + valuesArrayUpdata);
                    if (valuesArrayUpdata == null || TextUtils.equals(valuesArrayUpdata.toString(), "") || valuesArrayUpdata.length() <= 0) {
                        // Removing shifts later indices, so the break right after it also keeps
                        // the loop from skipping an element.
                        cacheDataArray.remove(i);
                    }
                    break;
                }
            }

            // New itemIds with no values are dropped rather than cached as empty entries.
            if (!isSame && (valuesArrayUpdata != null && valuesArrayUpdata.length() > 0)) {
                cacheDataArray.put(jsonObjectUpdate);
            }
        }

        return new JSONArray(cacheDataArray.toString());
    }

    /**
     * Builds one parseValue object per cached entry, with state from the entry and sourceChild
     * "1"; brackets are stripped from the entry's text, so "[A12]" becomes "A12".
     */
    private JSONArray getCacheDataList(List<RequestData.Data> cacheDataList){
        JSONArray finalArray;
        finalArray = new JSONArray();
        for (RequestData.Data data:cacheDataList) {
            String string = data.getString().toString().replace("[", "").replace("]", "");
            Log.d(TAG, "getCacheDataList: number = "+string);
            finalArray.put(parseValue(data.getState(), "1", string));
        }

        return finalArray;
    }

    /**
     * Creates and starts a new HttpServer on each call, before any screen check, and returns early
     * when there is no screen info. UDP start and the restore of the saved menu happen only when
     * the screen name contains "menu" or "call" and differs from screenName.
     */
    private void onInit() {
        simpleHttpServer = new HttpServer(PORT);
        simpleHttpServer.addListener(serverListener);
        simpleHttpServer.onStart();
        if (mScreenClient.getScreenInfo() == null) return;
        String sn = mScreenClient.getScreenInfo().getName();
        if (sn.contains(MENU) || sn.contains(CALL) ) {
            if (!sn.equals(screenName)) {
                udpManager.setUDPStateListener(udpStateListener);
                udpManager.onStart(PORT);
                screenName = sn;

                // The callback runs on the database task, not the main thread, and posts the saved
                // menu with an empty order and status 200.
                menuStorage.getAllRecordsAsync(new MenuStorage.RecordsListener() {
                    @Override
                    public void onRecodes(MenuRecord menuRecords) {
                        try {
                            if (menuRecords != null) {
                                // An empty saved menu is not posted.
                                if (menuRecords.json.length() == 0) return;
                                menuOrderObject.put(MENU, menuRecords.json);
                                menuOrderObject.put(STATUS, STATUS_CODE_OK);
                                menuOrderObject.put(ORDER,new JSONArray());
                                JSONArray array = new JSONArray();
                                array.put(menuOrderObject);
                                notifyNewCall(array);
                            }

                        } catch (JSONException e) {
                            Logger.errorFormat(TAG, "onRecodes ~ error ", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * UDP status changes surface only as info messages; the status value itself is not used.
     */
    UDPManager.UDPStateListener udpStateListener = (status, info) -> {
        notifyStateChange(Status.info(info));
    };

    private final HttpServer.ServerListener serverListener = new HttpServer.ServerListener() {
        @Override
        public void onHLLQueueCallList(List<TableCallData> dataList , JSONObject current) {
            notifyStateChange(Status.info(
                    "[第三方平台哗啦啦推送排队等位] 云帆屏幕已收到排队数据，如果模板不显示，请检查推送的菜单数据是否为空或请检查模板是否正常!"));
            JSONArray jsonArray = parseHLLTableCallList(dataList, current);
            // Null means the list was null or building the JSON failed, so nothing is posted.
            if (jsonArray == null) return;
            notifyNewCall(jsonArray);
        }

        @Override
        public void onMenuData(MenuOrderData data) {
            Logger.debug(TAG, "onMenuData() METHOD -> " + data.method);
            notifyStateChange(Status.info(
                    "[第三方平台推送叫号/菜单] 云帆屏幕已收到菜单数据，如果模板不显示，请检查推送的菜单数据是否为空或请检查模板是否正常!"));
            // A full update drops menus whose units list exists but is empty, using the iterator
            // so removal during traversal is allowed, then serializes the rest with Gson.
            if (METHOD_FULL.equals(data.method)) {
                List<MenuOrderData.Menu> menuList = data.menu;
                Iterator<MenuOrderData.Menu> iterator = menuList.iterator();
                while (iterator.hasNext()) {
                    MenuOrderData.Menu menu = iterator.next();
                    if (menu != null && menu.units != null && menu.units.isEmpty()) {
                        iterator.remove();
                    }
                }
                String menuJson = gson.toJson(menuList);
                forwardMenuData(HttpServerCallnum.this, menuJson, data.order);
            } else if (METHOD_ORDER.equals(data.method)) {
                try {
                    forwardMenuOrder(HttpServerCallnum.this, data.order);
                } catch (JSONException e) {
                    Logger.errorFormat(TAG, "onMenuData() error ", e);
                }
            }
        }
        @Override
        public void onRequestData(RequestData requestData, String json) {
            notifyStateChange(Status.info(
                    "[第三方平台推送叫号/菜单] 云帆屏幕已收到叫号数据，如果模板不显示，请检查推送的叫号数据是否为空或请检查模板是否正常!"));
            // The raw JSON, not the parsed requestData, is posted to the main looper, so
            // cacheDataArray is only changed on the main thread. WHAT_UPDATE1 is 0x11, which is
            // 17, so it reaches the string branch.
            Message msg = new Message();
            msg.what = WHAT_UPDATE1;
            msg.obj = json;
            handler.sendMessage(msg);
        }
    };


    /**
     * Static forwarders let the listener and handler reach the private notify methods.
     */
    static void forwardMenuData(HttpServerCallnum callnum, String menu, MenuOrderData.Order order) {
        callnum.notifyMenu(menu, order);
    }
    static void forwardMenuOrder(HttpServerCallnum callnum, MenuOrderData.Order order) throws JSONException {
        callnum.notifyMenu(order);
    }

    static void forwardRequestData(HttpServerCallnum callnum, RequestData requestData) {
       callnum .notifyRequestData(requestData);
    }

    static void forwardRequestJson(HttpServerCallnum callnum, String callJson) {
       callnum .notifyRequestData(callJson);
    }





    private final String METHOD_ADD = "addUpdate";//增量更新
    private  final String METHOD_FULL = "fullUpdate";//全量更新
    private final String METHOD_ORDER = "orderUpdate";//订单数据

    /**
     * 0x10 and 0x11 equal the literals 16 and 17 used in handleMessage.
     */
    private final int WHAT_UPDATE = 0X10;
    private final int WHAT_UPDATE1 = 0X11;
    final Handler handler = new Handler(App.requireContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 16:
                    RequestData data = (RequestData) msg.obj;
                    forwardRequestData(HttpServerCallnum.this, data);
                    break;
                case 17:
                    String json = (String) msg.obj;
                    forwardRequestJson(HttpServerCallnum.this,json);
                    break;
            }
        }
    };

    /**
     * Copies the order-level paidAmount, foodAmount, promotionAmount and realAmount into each
     * orderData entry, so every serialized entry carries the totals. A null or empty order yields
     * an empty order array "[]", while the held menu is kept.
     */
    private void notifyMenu(MenuOrderData.Order order) throws JSONException {
        String orderJson = "[]";
        if (order != null && order.orderData != null && !order.orderData.isEmpty()) {
            for (int i = 0; i < order.orderData.size(); i++) {
                MenuOrderData.Order.OrderData data = order.orderData.get(i);
                data.paidAmount = order.paidAmount;
                data.foodAmount = order.foodAmount;
                data.promotionAmount = order.promotionAmount;
                data.realAmount = order.realAmount;
                order.orderData.set(i, data);
            }
            orderJson = gson.toJson(order.orderData);
        }
        JSONArray array = new JSONArray();
        menuOrderObject.put(STATUS, STATUS_CODE_OK);
        menuOrderObject.put(ORDER, new JSONArray(orderJson));
        array.put(menuOrderObject);
        notifyNewCall(array);
    }


    /**
     * A non-empty menu replaces the held menu and is saved as the only stored record; an empty
     * menu array keeps the previous menu, but the order is still updated. Malformed JSON is logged
     * and nothing is posted.
     */
    private void notifyMenu(String dataJson,MenuOrderData.Order order) {
        try {
            JSONArray jsonArray = new JSONArray(dataJson);
            if (jsonArray.length() > 0) {
                menuOrderObject.put(MENU, jsonArray);
                MenuRecord menuRecords = new MenuRecord("httpServer", jsonArray);
                menuStorage.addUpdateRecord(menuRecords);
            }
            notifyMenu(order);
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "notifyMenu ~ error ", e);
        }
    }

    /**
     * Expects an object with a "data" array and a "method"; a missing "data" throws and is logged.
     * A method other than full or add, used with a non-empty cache, leaves the cache as it is but
     * still reposts it.
     */
    private void notifyRequestData(String dataJson) {
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray.length() < 0) {
                return;
            }
            String method = jsonObject.optString("method");
            // A push against an empty cache always replaces it.
            if (METHOD_FULL.equals(method) || cacheDataArray.length() <= 0) {
                cacheDataArray = jsonArray;
            } else if (METHOD_ADD.equals(method)) {
                cacheDataArray = addUpdateJSONArray(jsonArray);
            }

            Logger.debug(TAG,"notifyRequestData() cacheDataArray = "+cacheDataArray.toString());
            notifyNewCall(cacheDataArray);

        } catch (JSONException e) {
            Logger.errorFormat(TAG, "notifyRequestData() error ", e);
        }
    }

    /**
     * A full update replaces the list; an add update replaces entries by itemId or appends them.
     * Unlike the JSON path, empty entries are not removed, and other methods just repost the list
     * unchanged.
     */
    private void notifyRequestData(RequestData data) {
        String method = data.getMethod();
        if (METHOD_FULL.equals(method)) {
            cacheDataList = data.getData();
        }
        if (METHOD_ADD.equals(method)) {
            List<RequestData.Data> dataLists = data.getData();
            if (dataLists.size() < 0) {
                return;
            }
            for (RequestData.Data da : dataLists) {
                String itemId = da.getItemId();
                boolean isAdd = false;
                for (int i = 0; i < cacheDataList.size(); i++) {
                    String itemIdCache = cacheDataList.get(i).getItemId();
                    if (TextUtils.equals(itemId, itemIdCache)) {
                        cacheDataList.set(i, da);
                        isAdd = true;
                        break;
                    }
                }
                if (!isAdd) {
                    cacheDataList.add(da);
                }
            }
        }

        notifyNewCall(getCacheDataList(cacheDataList));
    }

    @Override
    protected void onTeardown() {
        mNetwork.removeListener(mNetworkListener);
        mScreenClient.removeScreenListener(screenListener);
        stopServer();
    }

    /**
     * Clearing screenName lets the next onInit start UDP again, even for the same screen.
     */
    private void stopServer() {
        if (simpleHttpServer != null) {
            simpleHttpServer.onStop();
            simpleHttpServer.removeListener(serverListener);
            simpleHttpServer = null;
        }
        udpManager.onStop();
        screenName = null;
    }

    @Override
    protected void onStartup(JSONObject args) {
        // Only an "enable" value of 1 starts the module; a missing key reads as 0.
        if (args.optInt("enable") != 1) return;
        Log.d(TAG, "onStartup: yunfanserver");
        mNetwork.addListener(mNetworkListener);
        mScreenClient. addScreenListener(screenListener);
        onInit();
    }

    @Override
    protected void onReconfig(JSONObject args) {
        // An "enable" value of 0 tears down; any other value restarts only when no server is
        // running.
        if (args.optInt("enable") == 0) {
            onTeardown();
            return;
        }
        if (simpleHttpServer == null) {
            mNetwork.removeListener(mNetworkListener);
            mScreenClient.removeScreenListener(screenListener);
            mNetwork.addListener(mNetworkListener);
            mScreenClient.addScreenListener(screenListener);
            onInit();
        }
    }

    /**
     * Maps table types A to D onto the size names in tables; any other code gives "other".
     */
    private String getTableType(TableCallData data){
        String tableType;
        switch (data.tableType){
            case "A":
                tableType = tables[0];
                break;
            case "B":
                tableType = tables[1];
                break;
            case "C":
                tableType = tables[2];
                break;
            case "D":
                tableType = tables[3];
                break;
            default:
                tableType = "other";
                break;
        }
        return tableType;
    }
    private  final String[] tables = {"small","middle","big","oversize"};
    /**
     * Builds one object per queue entry: values holds tableType joined to callingNumber, so type
     * "B" with number "012" gives "B012" and table "middle". currentNum is filled from currentCall
     * only for entries with the same tableType, and is "" otherwise.
     */
    private JSONArray parseHLLTableCallList(List<TableCallData> dataList , JSONObject currentCall){

        if (dataList == null) return null;
        JSONArray jsonArray = new JSONArray();
        try {

            for (TableCallData data : dataList) {
                JSONObject object = new JSONObject();
                object.put("waitNum", data.waitTableNumber);
                object.put("tableName", data.tableName);
                object.put("tableType", data.tableType);
                object.put("currentNum", "");
                JSONArray array = new JSONArray();
                array.put(data.tableType+data.callingNumber);
                object.put("values", array);
                object.put("table", getTableType(data));

                //是否与 current 数据 相同
                if (currentCall != null && TextUtils.equals(currentCall.optString("tableType"), data.tableType)) {
                    object.put("currentNum", currentCall.optString("callingNumber"));
                }
                jsonArray.put(object);
            }
            return jsonArray;
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "parseHLLTableCallList ~ error ", e);
        }
        return null;
    }
    /**
     * Wraps a single value in the state/values/sourceChild shape that getCacheDataList posts.
     */
    private JSONObject parseValue(String state, String sourceChild, String value) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(value);
        try {
            jsonObject.put("state", state);
            jsonObject.put("values", jsonArray);
            jsonObject.put("sourceChild", sourceChild);
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "parseValue ~ error ", e);
        }
        return jsonObject;
    }

    private final Gson gson = new Gson();
}
