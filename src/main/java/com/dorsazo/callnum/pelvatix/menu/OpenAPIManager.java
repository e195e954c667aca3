/*
 * Polls two cloud endpoints for one group and store, a menu and a sold-out map, merges them into a
 * visible menu and pushes it to listeners inside a one-element array. start() records the ids and
 * registers for network changes. On a screen whose name contains "menu" it also posts the first
 * sold-out poll and replays the menu saved in MenuStorage. A Handler drives both polls: each reply
 * schedules the next one, and the first sold-out reply also triggers the first menu request.
 * updateSoldOutAndMenu combines the latest menu with the sold-out map, then sends, stores and
 * reports the result only when it differs from the last one sent.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.screen.ScreenClient2;
import apirequest.ResultCallback;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.pelvatix.core.MenuDataParser;
import com.dorsazo.callnum.pelvatix.core.MenuOpenApi;
import com.dorsazo.callnum.pelvatix.core.SoldOutOpenApi;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云平台数据连接请求，管理定时请求菜单
 * （1）当启动时，查询所有缓存，并通知有缓存，传出去
 * （2）再 对当前的云记录进行查询，查询当前是否有更新。思路就是，存储一份，对比一份。通知一份
 *
 */
public class OpenAPIManager {

    private final String TAG = "OpenAPIManager";
    private static OpenAPIManager openAPIManager;
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    private static final int MSG_MENU = 0x30;
    private static final int MSG_SOLD_OUT = 0x40;  // 售卖数据
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between menu polls.
     */
    private final int MENU_DELAY = 30 * 60 * 1000; //菜单请求为半小时请求一次。
    /**
     * Sold-out poll interval in ms, 180,000 by default; start() sets it for two group ids, and
     * each reply with error code 100013 adds 100 to 799 ms, which is kept. After two such replies
     * adding 300 and 500 ms, the interval is 180,800 ms.
     */
    private int SOLD_OUT_DELAY_30000 = 3 * 60 * 1000; // 售卖数据
    /**
     * A non-null handle means that request is in flight; the re-query methods then return early,
     * so at most one request of each kind runs at a time.
     */
    private CancelableTask hllMenuApi;
    private CancelableTask hllSoldoutApi;
    /**
     * Holds the menu, order and error_code keys; listeners receive this same instance inside each
     * array, so later puts change what they hold.
     */
    private final JSONObject menuOrderObject = new JSONObject();
    private String groupId;
    private String storeId;
    /**
     * Stays null until the first sold-out reply, and updateSoldOutAndMenu does nothing while it is
     * null.
     */
    private HashMap<String, String> soldOutMap; // 售罄数据
    /**
     * Last non-empty menu array received while connected.
     */
    private JSONArray cacheMenuArray; // 当售卖数据不更新情况下，用当前最后一份数据做菜单
    private JSONArray allJsonArray; // 最后一次传出去的菜单数据，用于判断是否有变化

    private String screenName = null;
    private final String SHU_YI = "253508";
    private final String MENU = "menu";
    private final String ORDER = "order";
    private final String STATUS = "error_code";
    private final int STATUS_CODE_ERROR = 400;
    private final int STATUS_CODE_OK = 200;
    private final String MENU_RECORD_ID = "hllDataServer"; // 菜单记录ID
    private final MenuStorage menuStorage = new MenuStorage();

    private boolean ifSoldOutApiFirst = true; // 首次售罄请求后，触发一次菜单请求

    private final Random mRandom = new Random();
    /**
     *  网络状态监听
     */
    private NetworkMonitor.NetworkListener mNetworkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, String type, String dns) {
            try {
                if (isConnected) {
                    menuOrderObject.put(STATUS, STATUS_CODE_OK);
                    handler.sendEmptyMessage(MSG_SOLD_OUT); // 网络服务联通立即触发一个售卖数据请求
                } else {
                    menuOrderObject.put(STATUS, STATUS_CODE_ERROR);
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }
    };

    private final List<OpenAPIListener> listenerList;

    private OpenAPIManager(){
        super();
        listenerList = new ArrayList<>();
    }

    /**
     * Clears queued polls and cancels in-flight requests, nulling the handles so that the re-query
     * methods can issue new requests after a later start().
     */
    private void cancelPendingTask() {
        handler.removeMessages(MSG_MENU);
        handler.removeMessages(MSG_SOLD_OUT);
        if (hllMenuApi != null) {
            hllMenuApi.cancel();
            hllMenuApi = null;
        }
        if (hllSoldoutApi != null) {
            hllSoldoutApi.cancel();
            hllSoldoutApi = null;
        }
    }

    public static OpenAPIManager get() {
        if (openAPIManager != null) {
            return openAPIManager;
        }
        synchronized (OpenAPIManager.class) {
            if (openAPIManager == null) {
                openAPIManager = new OpenAPIManager();
            }
        }
        return openAPIManager;
    }
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_MENU:
                    menuReQuery();
                    break;
                case MSG_SOLD_OUT:
                    soldoutReQuery();
                    break;
            }
        }
    };

    /**
     * Compares the serialized text. A null on either side counts as different, so the first
     * visible menu is never treated as a repeat.
     */
    private boolean isEqual(JSONArray json1, JSONArray json2) {
        if(json1 !=null && json2!=null){
            String str = json1.toString();
            String str2 =  json2.toString();

            if (str.contentEquals(str2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 菜单请求
     */
    private void menuReQuery() {
        // Returning here schedules no next poll, so the chain of menu polls ends until another
        // MSG_MENU is posted.
        if ( TextUtils.isEmpty(groupId) ) {
            return;
        }
        if ( hllMenuApi != null ) {
            return;
        }
        MenuOpenApi api = new MenuOpenApi(groupId, storeId);
        hllMenuApi = api.makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
            @Override
            public void onResult(JSONArray array, NetCoreException error) {
                // The handle is cleared first so the next message can start a request, and the
                // next poll is scheduled whether or not this one failed.
                hllMenuApi = null;
                handler.sendEmptyMessageDelayed(MSG_MENU, MENU_DELAY); // 下一次刷新会返回
                if (error != null) {
                    error.printStackTrace();
                    // A failure reports status 1101 and leaves the cached menu unchanged.
                    notifyStatus(1101, "哗啦啦云平台功能模块正在运行，请求菜单数据接口异常："+"code = " + error.code);
                    return;
                }
                // 取出来的都是有效数据
                if (array != null && array.length() != 0 && mNetwork.isConnected()) {
                    cacheMenuArray = array;
                    // Until the first sold-out reply, soldOutMap is null and this call returns
                    // without sending.
                    updateSoldOutAndMenu(cacheMenuArray, soldOutMap);
                }
            }
        }, App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    /**
     * Every listener receives the same array instance.
     */
    private void notifyNewMenu(JSONArray array) {
        for (OpenAPIListener item : listenerList) {
            item.showMenuData(array);
        }
    }

    private void notifyStatus(int status, String msg) {
        for(OpenAPIListener item : listenerList) {
            item.onStatusMessage(status, msg);
        }
    }

    /**
     * 售卖快照请求
     */
    private void soldoutReQuery() {
        if ( TextUtils.isEmpty(groupId) ) {
            return;
        }

        if (hllSoldoutApi != null) {
            return;
        }
        SoldOutOpenApi api = new SoldOutOpenApi(groupId, storeId);
        hllSoldoutApi = api.makeRequest(new ResultCallback<HashMap<String, String>, NetCoreException>() {
            @Override
            public void onResult(HashMap<String, String> map, NetCoreException error) {
                hllSoldoutApi = null;

                if ( error != null && error.code == 100013 ) {
                    // nextInt(700) yields 0–699, so 100–799 ms is added.
                    int delay = mRandom.nextInt(700) + 100;
                    SOLD_OUT_DELAY_30000 += delay;
                }
                // Scheduled before the reply is processed, so polling continues after errors too.
                handler.sendEmptyMessageDelayed(MSG_SOLD_OUT, SOLD_OUT_DELAY_30000); // 下一次刷新会返回
                if (ifSoldOutApiFirst) {
                    handler.sendEmptyMessage(MSG_MENU);
                    ifSoldOutApiFirst = false; // 若售卖不通，需要保证菜单会有一份更新，且只容许更新一次
                }
                // 若发生报错且还没有售罄数据，则使用空的集合
                if ( error != null ) {
                    notifyStatus(1109, "哗啦啦云平台功能模块正在运行，请求售罄数据接口异常："+"code = " + error.code);
                    // On error the previous map is kept; if there is none yet, an empty map keeps
                    // updateSoldOutAndMenu from stopping on null.
                    if ( soldOutMap == null ) {
                        soldOutMap = new HashMap<>();
                    }
                } else if ( map != null ) {
                    // A successful reply with a null map keeps the previous map.
                    soldOutMap = map;
                }
                // If no menu reply has arrived yet, the cache is null and the merge uses the menu
                // held in menuOrderObject.
                updateSoldOutAndMenu(cacheMenuArray, soldOutMap);
            }
        }, App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    /**
     * 更新售卖及菜单更新
     */
    private void updateSoldOutAndMenu(JSONArray cache, HashMap<String, String> map) {
        if (map == null) {
            return;
        }

       JSONArray visibleMenu = null;

        // 如果没有拿到数据，则按照第一份缓存为主,但是只处理售卖数据
        if ( cache == null ) {
            // 从当前的菜单表中获取数据
            JSONArray menu = menuOrderObject.optJSONArray(MENU);
            if (menu == null || menu.length() == 0) {
                return;
            }
            // With no server menu yet, the menu last put into menuOrderObject is filtered. That
            // menu comes from the storage replay or from an earlier send, which was already
            // filtered.
            visibleMenu = MenuDataParser.getInstance().parseVisibleMenu(menu, map);
        } else {
            // 把数据替换过去
            visibleMenu = MenuDataParser.getInstance().parseMenuByRootGroup(cache, map);
        }
        // 如果数据有变化则才更新，如果是一样的则就不用更新
        if (visibleMenu == null || visibleMenu.length() == 0 || !mNetwork.isConnected()) {
            return;
        }

        // 当没有更新数据的时候，更新不做处理。
        if (isEqual(allJsonArray, visibleMenu)) {
            return;
        }
        try {
            // Reparsing the text gives a separate copy. visibleMenu itself goes into
            // menuOrderObject and to listeners, so changes made there cannot alter the baseline
            // used by isEqual.
            allJsonArray = new JSONArray(visibleMenu.toString()); // 必须要new 一份，
            menuOrderObject.put(MENU, visibleMenu);
            menuOrderObject.put(STATUS, STATUS_CODE_OK);
            JSONArray newOrderArray = new JSONArray();
            newOrderArray.put(menuOrderObject); //注意put的顺序不能放到后面去
            // 插入一条数据。
            MenuRecord record = new MenuRecord(MENU_RECORD_ID, visibleMenu); //注意，是菜单表
            // Saved under a fixed id so that start() can replay it at the next launch.
            menuStorage.addUpdateRecord(record);
            notifyNewMenu(newOrderArray);

            notifyStatus(1102, "Acme设备和哗啦啦云平台成功建立通信，哗啦啦POS的售罄功能正在运行中...,"
            +"若不显示数据，请联系技术人员检查模板！");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addOpenAPIListener(OpenAPIListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are allowed and are notified once per occurrence.
        listenerList.add(listener);
    }

    public void removeOpenAPIListener(OpenAPIListener listener) {
        if (listener == null) {
            return;
        }
        listenerList.remove(listener);
    }
    public void start(String groupId, String storeId) {
        this.groupId = groupId;
        this.storeId = storeId;
        Logger.debug(TAG, "start() groupId = " + groupId + " , storeId = " + storeId);
        mNetwork.addListener(mNetworkListener);
        ScreenClient2 client = ScreenClient2.getInstance();
        // Without screen info, start() stops here but keeps the network listener. A later
        // reconnect still posts a sold-out poll with the ids set above.
        if (client.getScreenInfo() == null){
            return;
        }
        String name = client.getScreenInfo().getName(); //获取当前屏幕名称
        // Returning here skips the first poll and the stored menu, and the network listener is
        // removed, so a reconnect sends nothing.
        if (!name.contains("menu")) { // 如果不是menu的机器就不请求了。
            mNetwork.removeListener(mNetworkListener);
            return;
        }
        // These two groups poll every 600,000 ms and 60,000 ms; other groups keep the current
        // interval.
        if (SHU_YI.equals(groupId)) {
            SOLD_OUT_DELAY_30000 = 10 * 60 * 1000;
        }else if("210157".equals(groupId)) {
            SOLD_OUT_DELAY_30000 = 1 * 60 * 1000;
        }
        screenName = name;
        // Rearms the one-time menu trigger, so the reply to the sold-out poll posted next starts
        // the menu polling.
        ifSoldOutApiFirst = true;
        handler.sendEmptyMessage(MSG_SOLD_OUT);
        notifyStatus(1100, "哗啦啦云平台启动完成，正在请求数据接口");

        // 查询本地数据库是否已经有数据了。
        menuStorage.getAllRecordsAsync(new MenuStorage.RecordsListener() {
            @Override
            public void onRecodes(MenuRecord record) {

                try {
                    if (record == null || record.json.length() == 0) return;
                    menuOrderObject.put(MENU, record.json);
                    menuOrderObject.put(STATUS, STATUS_CODE_OK);
                    menuOrderObject.put(ORDER, new JSONArray());
                    JSONArray newOrderArray = new JSONArray();
                    newOrderArray.put(menuOrderObject); //注意put的顺序不能放到后面去
                    notifyNewMenu(newOrderArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The cached menu, sold-out map and last-sent copy are kept, so after a restart an unchanged
     * menu is not sent again.
     */
    public void stop() {
        notifyStatus(1104, "哗啦啦云平台功能模块停止运行");
        mNetwork.removeListener(mNetworkListener);
        cancelPendingTask();
        screenName = null;
        // start() sets this back to true.
        ifSoldOutApiFirst = false;
    }


    /**
     * Menu data arrives as a one-element array that wraps the shared menu/order/status object.
     */
    public interface OpenAPIListener {
        void showMenuData(JSONArray array);

        /**
         * 第一个参数为消息类型，第二个参数为消息内容
         */
        void onStatusMessage(int statusCode, String status);
    }
}
