/*
 * Connects a call-number or menu display to a POS host on the local network, polls that host's
 * HTTP endpoints and pushes the returned JSON to registered listeners. start() registers screen,
 * UDP, NSD and network listeners, and the screen name picks the mode: it must contain "call" or
 * "menu". Host-discovery callbacks set mRequestCallUrl through maybeRestart and post messages to a
 * main-looper Handler, which dispatches each message to one query per endpoint. Each query keeps
 * its in-flight CancelableTask in a field, so one endpoint never has two requests at once. Results
 * are compared with cached copies, and only changes are merged into the shared menuOrderObject or
 * sent as call data. onStop clears the address, pending messages, listeners and tasks.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.screen.ScreenClient2;
import app.screen.ScreenListener;
import app.util.Logger;
import app.util.NetworkMonitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import apirequest.ResultCallback;

import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.pelvatix.core.CurrentOrderApi;
import com.dorsazo.callnum.pelvatix.core.KdsUserInfoApi;
import com.dorsazo.callnum.pelvatix.core.MenuApi;
import com.dorsazo.callnum.pelvatix.core.SoldOutApi;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.NetCoreException;

import udp.UdpManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBDShowManager {
    private final String TAG = "CBDShowManager";
    private final String FLAG_CALL = "call";
    /**
     * Holds the accepted screen name and starts empty. Modes are tested with contains(), so a name
     * such as "topmenu-1" matches both FLAG_CALL_MENU and FLAG_MENU. A name holding both "call"
     * and "menu" takes the call branch wherever call is tested first.
     */
    private String screenName = "";
    private final String FLAG_CALL_MENU = "topmenu";
    private final String FLAG_MENU = "menu";
    private String mIp;
    private String mPort;
    private String mRequestCallUrl;
    private final UdpManager udpManager = UdpManager.getInstance();
    private final ScreenClient2 mScreenClient = ScreenClient2.getInstance();
    /**
     * The caches are re-parsed copies of the last pushed arrays and are used only by isEqual to
     * suppress unchanged results.
     */
    private JSONArray cacheOrderArray;
    private JSONArray cacheCallArray;
    private JSONArray cacheMenuArray;
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    /**
     * One shared object collects the latest menu, order, call and error_code values. Every push
     * wraps this same instance in a new one-element array, so each push carries all sections last
     * stored.
     */
    private final JSONObject menuOrderObject = new JSONObject();
    private final int CALL_DELAY_1500 = 1500;
    private final int ORDER_DELAY_5000 = 5000;
    private final String MENU = "menu";
    private final String ORDER = "order";
    private final String CALL = "call";
    private final String STATUS = "error_code";
    private final int STATUS_CODE_ERROR = 400;
    private final int STATUS_CODE_OK = 200;
    /**
     * Used as the port for hosts reported through onUDPOldAddress, because that callback gives no
     * port.
     */
    private final String CALL_PORT = "8999";
    /**
     * Fixed key under which the last menu is persisted, so start() can show it before any host
     * answers.
     */
    private final String MENU_RECORD_ID = "hllDataServer";
    private final MenuStorage menuStorage = new MenuStorage();
    /**
     * When true, start() stores the persisted menu in menuOrderObject but does not push it.
     */
    private volatile boolean openApiBool = false;

    private static final int MSG_CALL_OLD = 18;
    private static final int MSG_MENU = 19;
    private static final int MSG_SOLD_OUT = 20;
    private static final int MSG_ORDER = 21;
    private static final int MSG_ORDER_DELAY = 22;
    private static final int MSG_CALL_V25 = 23;

    /**
     * Drops the current host when the screen name changes, and starts UDP discovery when the new
     * name selects a mode.
     */
    private final ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onScreenInfoChanged(ScreenInfo screenInfo,String s) {
            String newScreenName = screenInfo.getName();
            Logger.debug(TAG, "ScreenListener() screenInfoChanged -> newScreenName = " +
                    newScreenName + " oldScreenNmae = " + screenName);
            // screenName starts as "", so the first real name also passes this test. Clearing mIp
            // here makes the next announcement of the same host count as new in onUDPHostAddress.
            if(screenName != null && !screenName.equals(newScreenName)){
                Log.e(TAG, "onScreenInfoChanged() stop ");
                udpManager.stop();
                mIp = "";
                notifyStatus(1002, "由于屏幕名称变更，与哗啦啦POS的广播通信断开");
            }

            // screenName is only updated when the new name contains a flag. A name without either
            // flag therefore stops UDP above and leaves the old name in place.
            if(!newScreenName.equals(screenName) || !udpManager.isRunning()) {
                if(newScreenName.contains(FLAG_CALL) || newScreenName.contains(FLAG_MENU)) {
                    Log.d(TAG, "onScreenInfoChanged() start ");
                    udpManager.start();
                    screenName = newScreenName;
                    notifyStatus(1001, "正在和哗啦啦POS设备建立通信，"
                            + "若长时间停留在此步骤：1.检查哗啦啦POS是否为2.0版本，若是则需要打开示例插件；" +
                            "2. 请检查网络是否在同一路由器下；");
                }
            }
        }


        @Override
        public void onOnOffChanged(List<OnOffs> list) {

        }

        @Override
        public void onScreenFetchStateChanged(ScreenFetchState screenFetchState) {

        }
    };

    private final UdpManager.UdpListener nsdClientListener = new UdpManager.UdpListener() {
        @Override
        public void onUDPHostAddress(String ip, int port) {
            // Repeated announcements of an already known host return here, so polling is set up
            // once per host address.
            if (!TextUtils.equals(ip, mIp)) {
                Logger.debug(TAG, "UDPClientListener() -> onUDPHostAddress = " + ip +
                        "onUDPHostPort = " + port);
            }else return;
            // Call mode waits 1500 ms before the first call query. Menu mode asks for sold-out
            // data at once, which then chains into the menu request, and asks for orders at once.
            if (screenName.contains(FLAG_CALL)){
                maybeRestart(ip, port + "");
                mHandler.sendEmptyMessageDelayed(MSG_CALL_V25, CALL_DELAY_1500);
                notifyStatus(1003, "示例设备和哗啦啦POS成功建立通信，正在请求叫号接口");
            }else if (screenName.contains(FLAG_MENU)){
                maybeRestart(ip, port + "");
                mHandler.sendEmptyMessage(MSG_SOLD_OUT);
                mHandler.sendEmptyMessage(MSG_ORDER);
                notifyStatus(1004, "示例设备和哗啦啦POS成功建立通信，正在请求菜单数据接口");
            }
        }

        // Starts the MSG_CALL_OLD polling loop on the fixed port. That loop re-posts itself after
        // every response until onStop removes the messages.
        public void onUDPOldAddress(String ip) {
            if (screenName.contains(FLAG_CALL)) {
                Logger.debug(TAG, "UDPClientListener() -> oldUDPAddress = " + ip);
                maybeRestart(ip, CALL_PORT);
                mHandler.sendEmptyMessageDelayed(MSG_CALL_OLD, CALL_DELAY_1500);
                notifyStatus(1005, "示例设备和哗啦啦POS成功建立通信，POS为2.0版本，正在通过轮询的方式获取叫号数据");
            }
        }

        @Override
        public void onUDPToCall() {
            // Unlike onUDPHostAddress, this also accepts "topmenu" names, and it runs a single
            // call query per broadcast.
            if (screenName.contains(FLAG_CALL) || screenName.contains(FLAG_CALL_MENU)) {
                notifyStatus(1009, "示例设备和哗啦啦POS成功建立通信，POS为2.5版本，正在通过监听广播的方式获取叫号数据");
                mHandler.sendEmptyMessage(MSG_CALL_V25);
            }
        }

        @Override
        public void onUDPToMenu() {
            if (screenName.contains(FLAG_MENU)) {
                mHandler.sendEmptyMessage(MSG_SOLD_OUT);
                notifyStatus(1007, "示例设备和哗啦啦POS成功建立通信，正在获取菜单数据");
            }
        }

        @Override
        public void onUDPToOrder(String url) {
            if (screenName.contains(FLAG_MENU)) {
                // Sends one immediate order query and one after 5000 ms. The delayed one starts a
                // new request only if the first has finished, because orderReQuery checks
                // hllOrderApi.
                mHandler.sendEmptyMessageDelayed(MSG_ORDER_DELAY, ORDER_DELAY_5000);
                mHandler.sendEmptyMessage(MSG_ORDER);
                notifyStatus(1008, "示例设备和哗啦啦POS成功建立通信，正在获取实时订单数据");
            }
        }
    };

    /**
     * The POS 2.0 plugin found by NSD takes the same path as an old-POS broadcast, on the main thread.
     */
    private final NSDClientManager.NSDClientListener nsdHostListener = new NSDClientManager.NSDClientListener() {
        @Override
        public void onNSDHostAddress(String ip) {
            mHandler.post(() -> nsdClientListener.onUDPOldAddress(ip));
        }
    };

    /**
     * Every query is started from the main looper. Each message reads the current mRequestCallUrl
     * when it runs, not when it was posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CALL_V25:
                    callReQueryApiV25(mRequestCallUrl);
                    break;
                case MSG_CALL_OLD:
                    callOldReQueryApi(mRequestCallUrl);
                    // the old polling message also runs the v2.5 query
                    callReQueryApiV25(mRequestCallUrl);
                    break;
                case MSG_MENU:
                    HashMap<String, String> screenSize;
                    // The message object is the sold-out map built by soldoutReQuery, passed on to
                    // MenuApi as its second argument.
                    screenSize = (HashMap<String, String>) msg.obj;
                    menuReQuery(mRequestCallUrl, screenSize);
                    break;
                case MSG_SOLD_OUT:
                    soldoutReQuery(mRequestCallUrl);
                    break;
                case MSG_ORDER:
                case MSG_ORDER_DELAY:
                    orderReQuery(mRequestCallUrl);
                    break;
            }
        }
    };

    /**
     * Cancels each in-flight request and nulls its field, so later queries are not blocked by the
     * null-checks in the query methods.
     */
    private void cancelPendingTask() {
        if (mCallApiTask != null) {
            mCallApiTask.cancel();
            mCallApiTask = null;
        }

        if (hllOrderApi != null) {
            hllOrderApi.cancel();
            hllOrderApi = null;
        }
        if (hllSoldoutApi != null) {
            hllSoldoutApi.cancel();
            hllSoldoutApi = null;
        }
        if (hllMenuApi != null) {
            hllMenuApi.cancel();
            hllMenuApi = null;
        }
    }

    /**
     * Clears mCallApiTask first so the next call query can start. An error is only reported, and a
     * non-null array that came with it is still processed.
     */
    private void callNotifyUpdate(JSONArray newCallArray, NetCoreException exception) {
        mCallApiTask = null;
        if (exception != null) {
            exception.printStackTrace();
            notifyStatus(1010, "示例设备和哗啦啦POS成功建立通信，叫号请求异常：code = " + exception.code);
        }

        // With 1500 ms polling the host usually returns the same queue, so listeners are told only
        // when the serialized array differs from the cached one.
        if (newCallArray == null || isEqual(newCallArray, cacheCallArray)) {
            return;
        }
        try {
            // Topmenu screens show calls inside the menu payload, so the calls are merged into
            // menuOrderObject and sent through showMenuData. Other screens get the raw array
            // through showCallData. The cache is updated only after the push succeeds.
            if (screenName.contains(FLAG_CALL_MENU)) {
                menuOrderObject.put(CALL, newCallArray);
                JSONArray orderArray = new JSONArray();
                menuOrderObject.put(STATUS, STATUS_CODE_OK);
                orderArray.put(menuOrderObject);
                notifyNewMenu(orderArray);
            } else {
                notifyNewCall(newCallArray);
            }
            cacheCallArray = new JSONArray(newCallArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a URL or while an order request is still pending.
     */
    private void orderReQuery(String requestMenuUrl) {
        if (!TextUtils.isEmpty(requestMenuUrl) && hllOrderApi == null) {
            hllOrderApi = new CurrentOrderApi(requestMenuUrl).makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
                @Override
                public void onResult(JSONArray newOrderArray, NetCoreException error) {
                    hllOrderApi = null;
                    if(error != null){
                        Logger.error(TAG ,error.getMessage());
                        notifyStatus(1014, "示例设备和哗啦啦POS成功建立通信，实时订单功能正在运行...,实时订单数据请求异常：code = " + error.code);
                    }
                    if (newOrderArray == null || isEqual(newOrderArray, cacheOrderArray)) {
                        return;
                    }
                    try {
                        // The order array is cached and stored in menuOrderObject even when no
                        // menu exists yet. An unchanged order is then not pushed again, but the
                        // next menu push carries it.
                        cacheOrderArray = new JSONArray(newOrderArray.toString());
                        menuOrderObject.put(ORDER, newOrderArray);
                        JSONArray orderArray = new JSONArray();
                        menuOrderObject.put(STATUS, STATUS_CODE_OK);
                        orderArray.put(menuOrderObject);

                        // Orders are shown only alongside a menu. Without a cached menu only
                        // status 1019 is reported.
                        if(cacheMenuArray != null){
                            notifyNewMenu(orderArray);
                            notifyStatus(1015, "示例设备和哗啦啦POS成功建立通信，实时订单显示功能正在运行...,若不显示数据，请联系技术人员检查模板是否正常!");
                        }else {
                            notifyStatus(1019, "示例设备和哗啦啦POS成功建立通信，实时订单数据获取成功," +
                                    "但菜单数据获取超时，所以不能显示实时订单数据！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Every response, success or error, posts MSG_MENU carrying soldOutMap, which is how the menu
     * refresh is chained behind the sold-out refresh.
     */
    private void soldoutReQuery(String requestMenuUrl) {
        if (!TextUtils.isEmpty(requestMenuUrl) && hllSoldoutApi == null) {
            hllSoldoutApi = new SoldOutApi(requestMenuUrl).makeRequest(new ResultCallback<HashMap<String, String>, NetCoreException>() {
                @Override
                public void onResult(HashMap<String, String> soldOutArray, NetCoreException error) {
                    hllSoldoutApi = null;
                    if(error != null){
                        Logger.error(TAG ,error.getMessage());
                        // request the menu with the last known sold-out map
                        Message message = mHandler.obtainMessage(MSG_MENU, soldOutMap);
                        mHandler.sendMessage(message);
                    } else {
                        // A null result keeps the previous map, so the menu request always gets
                        // the last good sold-out data.
                        if (soldOutArray != null) {
                            soldOutMap = soldOutArray;
                        }
                        Message message = mHandler.obtainMessage(MSG_MENU, soldOutMap);
                        mHandler.sendMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Runs only with a URL and no menu request in flight, passing the sold-out map along to
     * MenuApi.
     */
    private void menuReQuery(String requestMenuUrl, HashMap<String, String> screenSize) {
        if (!TextUtils.isEmpty(requestMenuUrl) && hllMenuApi == null) {
            hllMenuApi = new MenuApi(requestMenuUrl, screenSize).makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
                @Override
                public void onResult(JSONArray hllNewMenuArray, NetCoreException error) {
                    hllMenuApi = null;
                    // Posted before any checks, so each menu response, even a failed one, starts
                    // another sold-out and menu cycle 300000 ms (five minutes) later.
                    mHandler.sendEmptyMessageDelayed(MSG_SOLD_OUT, 300000);
                    if(error != null){
                        Logger.error(TAG ,error.getMessage());
                        notifyStatus(1012, "示例设备和哗啦啦POS成功建立通信，正在运行中...,菜单数据请求异常：code = " + error.code);
                    }
                    // Null or empty menus are ignored, which keeps an earlier menu on screen.
                    if(hllNewMenuArray == null || hllNewMenuArray.length() == 0) return;

                    // A changed menu is applied only while the network reports a connection. It is
                    // then cached, persisted through MenuStorage under MENU_RECORD_ID, reported as
                    // a statistic and pushed.
                    if(mNetwork.isConnected()) {
                        if(isEqual(hllNewMenuArray, cacheMenuArray)) return;
                        try {
                            notifyCallStatistics(0, CBDShowListener.UDP_SUCCESS);
                            cacheMenuArray = new JSONArray(hllNewMenuArray.toString());

                            menuOrderObject.put(MENU, hllNewMenuArray);
                            menuOrderObject.put(STATUS, STATUS_CODE_OK);
                            JSONArray orderArray = new JSONArray();
                            orderArray.put(menuOrderObject);

                            MenuRecord menuRecord = new MenuRecord(MENU_RECORD_ID, hllNewMenuArray);
                            menuStorage.addUpdateRecord(menuRecord);

                            notifyNewMenu(orderArray);
                            notifyStatus(1013, "示例设备和哗啦啦POS成功建立通信，哗啦啦POS的售罄功能正在运行中...,若不显示数据，请联系技术人员检查模板！");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }
    /**
     * Polling for hosts reached through the old-address path. The next poll is posted 1500 ms
     * after each response whatever the result, so the loop stops only when its messages are
     * removed.
     */
    private void callOldReQueryApi(String requestMenuUrl){
        if (!TextUtils.isEmpty(requestMenuUrl) && mCallApiTask == null) {
            mCallApiTask = new KdsUserInfoApi(requestMenuUrl).makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
                @Override
                public void onResult(JSONArray newCallArray, NetCoreException error) {
                    // Because mCallApiTask is still set when the handler calls callReQueryApiV25
                    // right after this method, that second query starts nothing while this request
                    // is pending.
                    mHandler.sendEmptyMessageDelayed(MSG_CALL_OLD, CALL_DELAY_1500);
                    callNotifyUpdate(newCallArray, error);
                }
            });
        }

    }
    /**
     * One call query with no rescheduling. Repeats come from onUDPToCall broadcasts or from the
     * host-address delay.
     */
    private void callReQueryApiV25(String requestMenuUrl) {
        if (!TextUtils.isEmpty(requestMenuUrl) && mCallApiTask == null) {
            mCallApiTask = new KdsUserInfoApi(requestMenuUrl).makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
                @Override
                public void onResult(JSONArray newCallArray, NetCoreException error) {
                    callNotifyUpdate(newCallArray, error);
                }
            });
        }

    }

    private static CBDShowManager cbdShowManager;

    /**
     * Lazily creates the single shared instance, with a locked second check so that concurrent
     * first calls create only one.
     */
    public static CBDShowManager get() {
        if (cbdShowManager != null) {
            return cbdShowManager;
        }

        synchronized (CBDShowManager.class) {
            if (cbdShowManager == null) {
                cbdShowManager = new CBDShowManager();
            }
            return cbdShowManager;
        }
    }

    private final NetworkMonitor.NetworkListener mNetworkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, String type, String ipAddress) {
            try {
                // Network changes are ignored until a host address is known.
                if (TextUtils.isEmpty(mIp)) {
                    return;
                }
                // On reconnect, call mode restarts the old-style polling after 22 ms, and menu
                // mode refreshes sold-out, menu and orders.
                if (isConnected) {
                    menuOrderObject.put(STATUS, STATUS_CODE_OK);
                    if (screenName.contains(FLAG_CALL)) {
                        mHandler.sendEmptyMessageDelayed(MSG_CALL_OLD, 22);
                    } else if (screenName.contains(FLAG_MENU)) {
                        mHandler.sendEmptyMessage(MSG_SOLD_OUT);
                        mHandler.sendEmptyMessage(MSG_ORDER);
                    }
                } else {
                    // On disconnect, status 400 and an emptied order list are pushed with the last
                    // menu. Resetting cacheOrderArray lets the next real order array count as a
                    // change.
                    menuOrderObject.put(STATUS, STATUS_CODE_ERROR);
                    cacheOrderArray = new JSONArray();
                    menuOrderObject.put(ORDER,cacheOrderArray);
                    JSONArray orderArray = new JSONArray();
                    orderArray.put(menuOrderObject);
                    notifyNewMenu(orderArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Compares serialized text, so arrays with the same content but a different key order count as
     * different. A null array on either side gives false, so the first result is always pushed.
     */
    private boolean isEqual(JSONArray newArray, JSONArray cacheArray) {
        if (newArray != null) {
            if (cacheArray == null) return false;
            String newJsonString = newArray.toString();
            newJsonString = newJsonString.toString();
            if (newJsonString.contentEquals(cacheArray.toString())) {
                return true;
            }
        }
        return false;
    }

    private void maybeRestart(String ip, String port) {
        if (ip != null && !ip.equals(mIp)) {
            mIp = ip;
            mPort = port;
            mRequestCallUrl = "http://" + mIp + ":" + mPort;
        }
    }

    private CancelableTask mCallApiTask;
    private CancelableTask hllOrderApi;
    private CancelableTask hllSoldoutApi;
    private CancelableTask hllMenuApi;
    private final List<CBDShowListener> listenerList = new ArrayList<>();

    /**
     * Passes numeric status codes 1001 to 1019 with a readable message to every listener in
     * registration order.
     */
    private void notifyStatus(int status, String statusMessage) {
        for (CBDShowListener target : listenerList) {
            target.onStatusMessage(status, statusMessage);
        }
    }
    /**
     * Null is ignored. A listener added twice is notified twice, and remove deletes one entry at a
     * time.
     */
    public void addCBDShowListener(CBDShowListener listener) {
        if (listener == null) {
            return;
        }
        listenerList.add(listener);
    }

    public void removeCBDShowListener(CBDShowListener listener) {
        if (listener == null) {
            return;
        }
        listenerList.remove(listener);
    }

    private void notifyNewCall(JSONArray calls) {
        for (CBDShowListener target : listenerList) {
            target.showCallData(calls);
        }
    }

    private void notifyNewMenu(JSONArray calls) {
        for (CBDShowListener target : listenerList) {
            target.showMenuData(calls);
        }
    }

    public void notifyCallStatistics(int type, int code) {
        for (CBDShowListener target : listenerList) {
            target.onStatistics(type, code);
        }
    }

    /**
     * Formats the current local time with literal CJK characters in the pattern, creating a new
     * formatter on each call.
     */
    public static String stampToDate() {
        Date date = new Date();
        SimpleDateFormat adf = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        return adf.format(date);
    }

    /**
     * Clearing the URL first makes any message still running a query do nothing. Resetting
     * screenName means the next start() again reports status 1001 and reloads the stored menu.
     */
    public void onStop() {
        mIp = "";
        mPort = "";
        mRequestCallUrl = "";
        mHandler.removeCallbacksAndMessages(null);
        screenName = "";
        setOpenApiBool(false);
        mScreenClient.removeScreenListener(screenListener);
        udpManager.stop();
        udpManager.removeListener(nsdClientListener);
        NSDClientManager.get().onStop();
        NSDClientManager.get().removeNSDClientListener(nsdHostListener);
        cancelPendingTask();
        mNetwork.removeListener(mNetworkListener);
        notifyStatus(1015, "示例设备停止和POS通信，并停止广播");
    }

    public boolean isOpenApiBool() {
        return openApiBool;
    }

    public void setOpenApiBool(boolean openApiBool) {
        this.openApiBool = openApiBool;
    }

    /**
     * The last successfully fetched sold-out map. It starts empty and is only replaced by a
     * non-null result.
     */
    private HashMap<String, String> soldOutMap = new HashMap<>();

    /**
     * Registers all listeners before checking screen info. Without screen info it returns, and
     * screenListener applies the name once it arrives.
     */
    public void start() {
        mScreenClient.addScreenListener(screenListener);
        udpManager.addListener(nsdClientListener);
        NSDClientManager.get().addNSDClientListener(nsdHostListener);
        NSDClientManager.get().onStart();
        mNetwork.addListener(mNetworkListener);
        if (mScreenClient.getScreenInfo() == null) return;
        String newScreenName = mScreenClient.getScreenInfo().getName();
        if (newScreenName.contains(FLAG_CALL) || newScreenName.contains(FLAG_MENU)) {
            if (!udpManager.isRunning()) {
                udpManager.start();
            }
            // The status and the stored-menu load happen only when the name differs from the
            // current one, so a repeated start() with the same name does neither.
            if (!newScreenName.equals(screenName)) {
                notifyStatus(1001, "正在和哗啦啦POS设备建立通信，" +
                        "若长时间停留在此步骤：1.检查哗啦啦POS是否为2.0版本，若是则需要打开示例插件；" +
                        "2. 请检查网络是否在同一路由器下；");
                screenName = newScreenName;
                if (newScreenName.contains(FLAG_MENU)){
                    // The persisted menu is loaded asynchronously and pushed with an empty order
                    // list, so something shows before a host answers.
                    menuStorage.getAllRecordsAsync(records -> {
                        try {
                            if (records == null || records.json.length() == 0) return;
                            menuOrderObject.put(MENU, records.json);
                            menuOrderObject.put(STATUS, STATUS_CODE_OK);
                            menuOrderObject.put(ORDER, new JSONArray());
                            JSONArray orderArray = new JSONArray();
                            orderArray.put(menuOrderObject);
                            // Checked after filling menuOrderObject, so with openApiBool set the
                            // stored menu is still kept and goes out with later pushes.
                            if (isOpenApiBool()) return;
                            notifyNewMenu(orderArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                }
            }
        }
    }

    /**
     * Receives call data, the combined menu payload and status updates. UDP_SUCCESS is the code
     * sent through onStatistics with type 0 each time a changed menu is applied.
     */
    public interface CBDShowListener {
        int UDP_SUCCESS = 0x0080;

        void showCallData(JSONArray calls);

        void showMenuData(JSONArray Menus);

        void onStatusMessage(int code, String message);

        void onStatistics(int type, int code);
    }
}
