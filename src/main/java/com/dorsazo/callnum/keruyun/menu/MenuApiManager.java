/*
 * Polls a remote dish and menu service for one store and pushes the resulting menu JSON to
 * registered listeners. start3 checks the token first, then picks one of two paths. The default
 * path polls a dish list every minute and resolves it by ids. The "#newpos" path pages through
 * base dishes 100 at a time, then fetches details in batches of five and restarts every three
 * minutes. Each step is a Handler message whose what code selects the next method, and both paths
 * publish through the shared statusJson and save the menu so start3 can show the cached copy
 * first.
 */
package com.dorsazo.callnum.keruyun.menu;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.task.CancelableTask;

import app.util.Logger;
import app.util.NetworkMonitor;

import apirequest.ResultCallback;

import com.google.gson.Gson;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.keruyun.menu.bean.BaseDish;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuApiManager {
    private final String logTag = "MenuApiManager";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MenuApiManager instance = null;
    /**
     * Set by start3 from the store id; stays 0 until start3 runs.
     */
    private long shopId = 0;

    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    /**
     * One shared object reused for every publish, holding the menu, error_code and (only on cache
     * load) order; the network listener also rewrites error_code in it.
     */
    private final JSONObject statusJson = new JSONObject();
    private final String menuKey = "menu", orderKey = "order", errorCodeKey = "error_code";
    /**
     * error_code is 200 after a publish or when the network comes back, and 400 while the network
     * is lost.
     */
    private final int statusErrorCode = 400, statusOkCode = 200;
    /**
     * Copy of the last published menu; null until the first publish, so the first result is never
     * treated as unchanged.
     */
    private JSONArray menuArray = null;
    private final String cacheKey = "KeRuYunMenuData";
    private MenuRecordRepository menuRecordStore = new MenuRecordRepository();

    /**
     * Static and shared: loaded from TokenStore when the instance is built, and replaced by
     * checkAuth once a token arrives.
     */
    private static String accessToken = null;
    /**
     * True when the store id carried the "#newpos" suffix; selects the paging and batching path
     * instead of the polling path.
     */
    private boolean newPos = false;
    private CancelableTask authTask = null, dishTask = null, batchTask = null;
    private Gson gson = new Gson();

    private CancelableTask dishListTask = null, syncTask = null, menuListTask = null;
    /**
     * requestTimeout is the 10 s retry delay after failures of messages 80 and 64; refreshInterval
     * is the 60 s gap between dish-list polls (message 48).
     */
    private final int requestTimeout = 10000, refreshInterval = 60000;
    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance, and every step below runs there one at a time. Messages 49 and 97 carry a
     * BaseDish, and message 96 carries a JSONArray.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 80:         //获取分类Menu列表
                    fetchMenuList();
                    break;
                case 48://获取菜品列表
                    fetchDishPage();
                    break;
                case 49://获取菜品列表更多
                    BaseDish nextDish = (BaseDish) msg.obj;
                    loadNextDishPage(nextDish);
                    break;
                case 64: //TOKEN授权
                    checkAuth();
                    break;
                case 97: //菜品详情批量
                    BaseDish keruyun = (BaseDish) msg.obj;
                    requestDishes(keruyun);
                    break;
                case 96: //菜品详情批量同步
                    JSONArray dishes = (JSONArray) msg.obj;
                    syncMenu(dishes);
                    break;
            }
        }
    };

    /**
     * On reconnect, restarts authorization if there is no token, or restarts the dish-list poll on
     * the default path; the newpos chain keeps its own schedule.
     */
    private final NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean available, String prevName, String nowName) {
            try {
                if (available) {
                    statusJson.put(errorCodeKey, statusOkCode);
                    if (TextUtils.isEmpty(getAccessToken())) {
                        // Removing pending 64 messages before sending one keeps a queued 10 s
                        // retry from firing as a second request.
                        handler.removeMessages(64);
                        handler.sendEmptyMessage(64);
                    } else if(!newPos){
                        // Drops the queued 60 s poll so the restart does not leave two poll loops
                        // running.
                        handler.removeMessages(48);
                        handler.sendEmptyMessage(48);
                    }
                } else {
                    statusJson.put(errorCodeKey, statusErrorCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Private so all access goes through getInstance.
     */
    private MenuApiManager() {
        accessToken = TokenStore.getToken();
    }

    static void setAccessToken(String accessToken) {
        MenuApiManager.accessToken = accessToken;
    }

    static String getAccessToken() { return accessToken; }

    /**
     * Fast path returns the existing instance without locking; otherwise the class lock ensures
     * only one instance is built.
     */
    public static MenuApiManager getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (MenuApiManager.class) {
            if (instance == null) {
                instance = new MenuApiManager();
            }
        }

        return instance;
    }

    /**
     * Equal only when both arrays are non-null and serialize to the same text; for example a null
     * menuArray against any new array gives false, so the caller publishes.
     */
    private boolean compareMenus(JSONArray oldMenus, JSONArray newMenus) {
        if (oldMenus != null && newMenus != null) {
            String oldString = oldMenus.toString();
            String newString = newMenus.toString();
            if (oldString.contentEquals(newString)) {
                return true;
            }
        }

        return false;
    }

    private void notifyMenuData(JSONArray menusData) {
        // ArrayList iteration: a listener must not add or remove listeners from inside a callback,
        // or the loop throws ConcurrentModificationException.
        for (MenuListener listener : listeners) {
            listener.showMenuData(menusData);
        }
    }

    private void notifyStatus(int msgCode, String message) {
        for (MenuListener listener : listeners) {
            listener.onStatusMessage(msgCode, message);
        }
    }

    private List<MenuListener> listeners = new ArrayList<>();

    /**
     * Null is ignored; the same listener can be added twice and is then notified twice.
     */
    public void addListener(MenuListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    private void fetchMenuList() {

        if (TextUtils.isEmpty(accessToken) && shopId == 0 && menuListTask != null) {
            return;
        }

        // On success, posts message 48 to start the dish-list poll; on failure, retries this step
        // after 10 s.
        menuListTask = new CategoryQueryApi(shopId, accessToken).makeRequest(new ResultCallback() {
            public void handleResult(List res, NetCoreException coreEx) {
                menuListTask = null;
                if (coreEx != null) {
                    coreEx.printStackTrace();
                    handler.sendEmptyMessageDelayed(80, requestTimeout);
                } else {
                    final Message msg = handler.obtainMessage(48, res);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onResult(Object res, Object coreEx) {
                handleResult((List) res, (NetCoreException) coreEx);
            }
        });

    }
    /**
     * Fetches details for the current batch of five ids, repeats via message 97 until every id is
     * covered, then publishes the collected menu. Only one batch request runs at a time, and a 97
     * message that arrives while one is in flight is dropped.
     */
    private void requestDishes(BaseDish keruyun) {
        if (batchTask != null) {
            //wait and return
            return;
        }
        batchTask = new ListQueryDetailDishApi(keruyun).makeRequest(new ResultCallback() {
            public void handleResult(BaseDish baseDish, NetCoreException coreEx) {
                batchTask = null;

                // A failed batch is retried unchanged after 5 s; startIndex was already advanced
                // by nextDishBatch, so it does not move again.
                if (baseDish == null || coreEx != null) {
                    Logger.error(logTag, coreEx != null ? coreEx.getMessage() : "empty result");
                    Message msg = handler.obtainMessage(97, keruyun);
                    handler.sendMessageDelayed(msg, 5000);
                    notifyStatus(4006,
                            "获取售罄数据失败，错误码 = " + (coreEx != null ? coreEx.code : ""));
                    return;
                }

                // Example: with 12 ids, batches cover 0-5, 5-10 and 10-12; after the last one
                // startIndex is 12, so this test fails and the else branch publishes.
                if (keruyun.startIndex < keruyun.dishIds.size()) {
                    nextDishBatch(keruyun);
                    Message msg = handler.obtainMessage(97, keruyun);
                    handler.sendMessage(msg);
                } else {
                    // The next full refresh is scheduled before the early returns below, so the
                    // three-minute cycle continues even when nothing is published.
                    scheduleRefresh(180000L);
                    try {
                        JSONArray menuList = new JSONArray(gson.toJson(keruyun.menuList));
                        if (menuList.length() == 0) {
                            return;
                        }
                        if (!networkMonitor.isConnected()) {
                            return;
                        }
                        if (compareMenus(menuArray, menuList)) {
                            return;
                        }

                        // Copied by reparsing so later changes to menuList cannot alter the
                        // baseline compareMenus checks against.
                        menuArray = new JSONArray(menuList.toString());
                        statusJson.put(menuKey, menuList);
                        statusJson.put(errorCodeKey, statusOkCode);
                        JSONArray menus = new JSONArray();
                        // Listeners receive a one-element array holding statusJson itself, so
                        // later puts on statusJson change the object they already hold.
                        menus.put(statusJson);

                        MenuRecord record = new MenuRecord(cacheKey, menuList);
                        menuRecordStore.save(record);
                        notifyMenuData(menus);
                        notifyStatus(4007,
                                "获取售罄数据成功，菜单功能模块正在运行中...,若处于此状态且模板不显示价格，请联系技术人员确认模板是否正常！");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResult(Object baseDish, Object coreEx) {
                handleResult((BaseDish) baseDish, (NetCoreException) coreEx);
            }
        });
    }

    /**
     * Resolves the polled dish list into a menu and publishes it if changed. Failures are not
     * retried here; the 60 s poll from fetchDishPage supplies the next attempt.
     */
    private void syncMenu(JSONArray menuList) {

        if (TextUtils.isEmpty(accessToken) && shopId == 0 && syncTask != null) {
            return;
        }

        syncTask = new DishMenuByIdsApi(shopId, accessToken, menuList).makeRequest(new ResultCallback() {
            public void handleResult(JSONArray res, NetCoreException coreEx) {
                syncTask = null;
                if (coreEx != null) {
                    Logger.error(logTag, coreEx.getMessage());
                    notifyStatus(4006,
                            "获取售罄数据失败，错误码 = " + coreEx.code);
                }

                // Still publishes a non-empty result even when an error was also reported.
                if (res != null && res.length() != 0) {
                    if (!networkMonitor.isConnected()) {
                        return;
                    }
                    if (compareMenus(menuArray, res)) {
                        return;
                    }
                    try {
                        menuArray = new JSONArray(res.toString());
                        statusJson.put(menuKey, res);
                        statusJson.put(errorCodeKey, statusOkCode);
                        JSONArray menus = new JSONArray();
                        menus.put(statusJson);

                        MenuRecord record = new MenuRecord(cacheKey, res);
                        menuRecordStore.save(record);
                        notifyMenuData(menus);
                        notifyStatus(4007,
                                "获取售罄数据成功，菜单功能模块正在运行中...,若处于此状态且模板不显示价格，请联系技术人员确认模板是否正常！");
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onResult(Object res, Object coreEx) {
                handleResult((JSONArray) res, (NetCoreException) coreEx);
            }
        });
    }

    private void fetchDishPage() {

        // Skips polling without a token, and while a poll is already in flight.
        if (TextUtils.isEmpty(accessToken) || dishListTask != null) {
            return;
        }

        dishListTask = new MenuQueryApi(shopId, accessToken, 1L).makeRequest(new ResultCallback() {
            public void handleResult(JSONArray res, NetCoreException coreEx) {
                dishListTask = null;
                // The next poll is queued before the result is examined, so polling continues
                // every 60 s after both success and failure.
                handler.sendEmptyMessageDelayed(48, refreshInterval);
                if (coreEx != null) {
                    Logger.error(logTag, coreEx.getMessage());
                    notifyStatus(4005,
                            "获取菜品数据失败，错误码 = " + coreEx.code);
                }
                if (res != null && res.length() > 0) {
                    final Message msg = handler.obtainMessage(96, res);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onResult(Object res, Object coreEx) {
                handleResult((JSONArray) res, (NetCoreException) coreEx);
            }
        });
    }

    /**
     * Pages through base dishes with the same BaseDish object, which carries pageIndex and later
     * the batch state into requestDishes.
     */
    private void loadNextDishPage(BaseDish args) {
        if (args == null) {
            return;
        }

        // A 49 message arriving while a page request is in flight is dropped, not requeued.
        if (dishTask != null) {
            return;
        }

        dishTask = new PageQueryBaseDishApi(args).makeRequest(new ResultCallback() {
            public void handleResult(BaseDish dish, NetCoreException coreEx) {
                dishTask = null;
                if (dish == null || coreEx != null) {
                    Logger.error(logTag, coreEx != null ? coreEx.getMessage() : "empty result");
                    Message msg = handler.obtainMessage(49, args);
                    // Failure retries the same page after 5 s, because pageIndex is only advanced
                    // on success.
                    handler.sendMessageDelayed(msg, 5000);
                    notifyStatus(4005,
                            "获取菜品数据失败，错误码 = " + (coreEx != null ? coreEx.code : ""));
                    return;
                }

                // Example: pages 0, 1 and 2 follow while nextBool is true; once it is false,
                // batching starts from index 0.
                if (args.nextBool) {
                    args.pageIndex ++;
                    Message msg = handler.obtainMessage(49, args);
                    handler.sendMessage(msg);
                } else {
                    // Reset so batching starts from the first id even if the object was batched
                    // before.
                    args.startIndex = 0;
                    nextDishBatch(args);
                    Message msg = handler.obtainMessage(97, args);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onResult(Object dish, Object coreEx) {
                handleResult((BaseDish) dish, (NetCoreException) coreEx);
            }
        });
    }

    /**
     * Requests a token for the store; a success saves it to TokenStore and the static field, then
     * starts the path chosen by newPos.
     */
    private void checkAuth() {

        if (shopId == 0 && authTask != null) {
            return;
        }

        authTask = new TokenApi(shopId, newPos).makeRequest(new ResultCallback() {
            public void handleResult(String token, NetCoreException coreEx) {
                authTask = null;
                if (coreEx != null) {
                    coreEx.printStackTrace();
                    // Transport errors retry after 10 s, but an empty token below only reports
                    // status 4004 and is not retried.
                    handler.sendEmptyMessageDelayed(64, requestTimeout);
                    return;
                }

                if (!TextUtils.isEmpty(token)) {
                    TokenStore.saveToken(token);
                    setAccessToken(token);
                    if(newPos){
                        scheduleRefresh(0);
                    }else{
                        handler.sendEmptyMessage(48);
                    }

                    notifyStatus(4003, "门店已开通授权，授权验证通过，正在访问客如云数据...");
                } else {
                    notifyStatus(4004, "门店没有开通授权，请联系客服索要授权二维码，进行扫码授权...");
                }
            }

            @Override
            public void onResult(Object token, Object coreEx) {
                handleResult((String) token, (NetCoreException) coreEx);
            }
        });

    }

    /**
     * Starts a fresh paging run after delay ms, with the current token and shop id, page 0 and 100
     * per page; 0 starts it at once.
     */
    private void scheduleRefresh(long delay) {
        BaseDish dish = new BaseDish();
        dish.mToken = accessToken;
        dish.mShopId = shopId;
        dish.pageIndex = 0;
        dish.pageSize = 100;
        final Message msg = handler.obtainMessage(49, dish);
        handler.sendMessageDelayed(msg, delay);
    }
    // Selects the next batch of up to 5 dish ids and advances the start index
    private void nextDishBatch(BaseDish dish) {
        // Example: startIndex 10 with 12 ids gives nextStart 12, so the batch is ids 10 and 11.
        int nextStart = Math.min(dish.startIndex + 5,
                dish.dishIds.size());
        // subList is a view backed by dishIds, so dishIds must not change size while batchIds is
        // in use.
        dish.batchIds = dish.dishIds.subList(dish.startIndex, nextStart);
        dish.startIndex = nextStart;
    }
    /**
     * Example: "123#newpos" gives shopId 123 and the paging path; "123" gives the polling path.
     * The id must be digits once the suffix is removed, or parseLong throws.
     */
    public void start3(String storeId) {

        Logger.debug(logTag, "start()  storeId = " + storeId);
        shopId = Long.parseLong(storeId.replace("#newpos",""));
        newPos = storeId.contains("#newpos");
        if (TextUtils.isEmpty(getAccessToken())) {
            notifyStatus(4001, "正在访问客如云数据，当前正在验证门店是否授权....");
            handler.sendEmptyMessage(64);
        } else {
            notifyStatus(4002, "正在访问客如云数据，访问中....");
            if(newPos){
                scheduleRefresh(0);
            }else {
                handler.sendEmptyMessage(48);
            }
        }

        networkMonitor.addListener(networkListener);

        // Shows the saved menu as soon as it loads, while the network path started above is still
        // running.
        menuRecordStore.load(new MenuRecordRepository.OnRecordsListener() {
            @Override
            public void onRecodes(MenuRecord cache) {
                try {
                    if (cache == null || cache.json.length() == 0) {
                        return;
                    }
                    statusJson.put(menuKey, cache.json);
                    statusJson.put(errorCodeKey, statusOkCode);
                    // An empty order array is only added here; later publishes keep whatever order
                    // value statusJson already holds.
                    statusJson.put(orderKey, new JSONArray());
                    JSONArray menus = new JSONArray();
                    menus.put(statusJson);

                    notifyMenuData(menus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Null is ignored; removes one registration of the listener.
     */
    public void removeListener(MenuListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    public interface MenuListener {
        void showMenuData(JSONArray menusData);

        void onStatusMessage(int msgCode, String message);
    }
}
