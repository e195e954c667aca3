/*
 * Keeps a call-number screen's menu in step with a remote POS platform by chaining timed requests
 * through the presenter's handler. A sold-out poll first makes sure a token less than an hour old
 * exists, and fetches one if not. Each sold-out result reschedules itself, and the first one after
 * start or a disconnect begins polling for a POS menu URL. Each URL is downloaded as a JSON menu,
 * which is converted, marked with sold-out state and merged with mini-program unit prices. It is
 * then pushed to listeners and to menuStorage, but only when it differs from the last push.
 */
package com.dorsazo.callnum.hukupos;

import app.callnum.api.PosJsonArrayApi;
import app.callnum.api.PosOssUrlApi;
import app.callnum.api.PosSoldOutApi;
import app.callnum.api.PosTokenApi;
import app.callnum.presenter.CallNumPresenter;
import app.screen.ScreenClient2;
import app.util.Logger;
import app.util.NetworkMonitor;
import app.util2.BackoffTimer;

import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.pelvatix.core.MenuDataParser;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.hukupos.bean.CBDTokenBean;
import com.dorsazo.callnum.hukupos.bean.HuKuPosJsonData;
import com.dorsazo.callnum.hukupos.bean.MiniProgramData;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CbdMiddlePlatformHelper extends CallNumPresenter {
    private final String TAG = "CBDMiddlePlatformHelper";
    private final String MENU_KEY = "menu";
    private final String ERROR_CODE_KEY = "error_code";
    private final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    /**
     * Source of mini-program unit data; menuListener is registered on it in start2 and removed in
     * stop.
     */
    private final MiniProgramHelper menuDataHub = MiniProgramHelper.getInstance();
    private final ScreenClient2 configManager = ScreenClient2.getInstance();

    /**
     * Spaces out token retries: it is consumed on each failure or expired check and reset after a
     * successful token.
     */
    private final BackoffTimer tokenBackoff = new BackoffTimer();
    /**
     * Sold-out poll interval, 150000 ms at first; a failed poll replaces it with the backoff's
     * next delay, and the special group forces 60000 ms.
     */
    private long soldOutDelay = 150000L;
    private final BackoffTimer soldOutBackoff = new BackoffTimer(soldOutDelay, 2 * soldOutDelay);// 最多5 分钟
    /**
     * Base poll interval for the POS URL. A failed call adds the backoff delay to the next poll
     * only. If the backoff returns 1000 ms, the next poll after a failure comes at
     * 301000 ms.
     */
    private long posUrlDelay = 300000L;
    private final BackoffTimer posUrlBackoff = new BackoffTimer(1000,10000);// 最多10秒

    /**
     * In-flight request handles; each request method cancels its previous handle before issuing a
     * new call, so at most one call of each kind is outstanding.
     */
    private CancelableTask tokenRequest;
    private CancelableTask soldOutRequest;
    private CancelableTask menuRequest;
    private CancelableTask posUrlRequest;

    /**
     * Handler message ids dispatched by onMessage; MSG_POS_URL_READY carries the URL string in
     * msg.obj.
     */
    private final int MSG_TOKEN = 33;
    private final int MSG_SOLD_OUT = 32;
    private final int MSG_POS_URL = 35;
    private final int MSG_POS_URL_READY = 36;
    /**
     * Set in start2 from the group id and used only in status texts.
     */
    private String platformName;
    private String groupId; //集团Id
    private String brandId; //品牌Id
    private String channelCode; //渠道code
    private String storeId; // 门店ID

    /**
     * Credentials sent to the token endpoint, read from the group config in onConfigUpdated.
     */
    private String appId;
    private String appSecret;
    /**
     * Starts as an empty bean rather than null, so the first expiry check goes through its
     * timestamp; replaced by each successful token result.
     */
    private CBDTokenBean token = new CBDTokenBean();
    /**
     * Maps a mini-program foodKey to its units list; rebuilt in full on each mini-program update
     * and looked up by a menu item's foodCode in mergeMenuWithUnits.
     */
    private final HashMap unitsByFoodCode = new HashMap<>();
    /**
     * Last converted menu that was pushed, used for change detection in updateSoldOutAndMenu and
     * as the input of mergeMenuWithUnits.
     */
    private JSONArray menuJson;
    /**
     * Raw menu array from the last successful POS download, reused on every sold-out refresh.
     */
    private JSONArray posMenuJson;
    /**
     * Latest sold-out map, keyed by food name plus spec name; it is kept after a failed poll so
     * the menu is rebuilt with the previous state.
     */
    private HashMap soldOutMap = new HashMap<>();
    /**
     * For this group id the sold-out poll runs every 60000 ms, whatever the backoff gives.
     */
    private final String specialGroupId = "485679";
    /**
     * True until the first sold-out result after start or a disconnect; that result posts the
     * first MSG_POS_URL.
     */
    private boolean firstSync = true;
    private final MiniProgramHelper.OnDataChangedListener menuListener = (list) -> updateMiniProgramData(list);
    /**
     * Records connectivity as error_code 200 or 400 in emptyJson, so later sends of that object
     * carry it, and triggers an immediate sold-out poll on reconnect.
     */
    private final NetworkMonitor.NetworkListener networkListener2 = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean connected, String type, String subType) {
            try {
                if (connected) {
                    emptyJson.put(ERROR_CODE_KEY, 200);
                    handler.sendEmptyMessage(MSG_SOLD_OUT);
                } else {
                    emptyJson.put(ERROR_CODE_KEY, 400);
                }
            } catch (JSONException e) {
                Logger.errorFormat(TAG, "onNetworkChanged ~ error:", e);
            }
        }
    };

    /**
     * On failure it reschedules MSG_TOKEN after the backoff delay and reports code 1286, using the
     * exception message when the server message is empty. On success it schedules a refresh an
     * hour ahead, resets the backoff, stores the token and fires a sold-out poll that now passes
     * the expiry check.
     */
    private void onTokenApiResult(CBDTokenBean result, NetCoreException error) {
        // Clears any queued token message so only the delay chosen below is pending.
        handler.removeMessages(MSG_TOKEN);
        if (error != null) {
            Logger.errorFormat(TAG, "tokenApi ~ error:", error);
            long nextDelay = tokenBackoff.nextDelay();
            handler.sendEmptyMessageDelayed(MSG_TOKEN, nextDelay);
            String errorMsg = error.message;
            if(TextUtils.isEmpty(errorMsg)){
                errorMsg = error.getMessage();
            }
            HukuSessionCheck.getInstance().notifyError(1286,
                    "中台的[token校验]数据接口报错,错误码" + error.code + "，错误信息：" + errorMsg);
            return;
        }
        HukuSessionCheck.getInstance().notifySuccess(1286, "蓝鲸屏幕请求弧酷云平台token接口成功");
        // A fixed one-hour refresh, matching the one-hour window used by scheduleTokenIfExpired.
        handler.sendEmptyMessageDelayed(MSG_TOKEN, 60 * 60 * 1000);
        tokenBackoff.resetDelay();
        token = result;
        handler.sendEmptyMessage(MSG_SOLD_OUT);
    }
    /**
     * Returns true and schedules a token fetch when the token is null or its timestamp is over an
     * hour old. Example: at 10000000 ms the cutoff is 6400000, so a token stamped 6000000 triggers
     * a fetch after the backoff delay, and the caller skips its request.
     */
    private boolean scheduleTokenIfExpired() {
        boolean needRefresh = false;
        long current =System.currentTimeMillis();
        long expiredTimestamp = current - (60 * 60 * 1000);
        if (token == null) {
            needRefresh = true;
        } else if (token.timestamp < expiredTimestamp) {
            needRefresh = true;
        }
        if (needRefresh) {
            handler.removeMessages(MSG_TOKEN);
            long delay = tokenBackoff.nextDelay();
            handler.sendEmptyMessageDelayed(MSG_TOKEN, delay);
        }
        return needRefresh;
    }
    /**
     * Reschedules the next URL poll first, so polling continues even on failure or empty data;
     * only a non-empty URL is forwarded as MSG_POS_URL_READY for download.
     */
    private void onPosUrlApiResult(String data, NetCoreException error) {
        Logger.debug(TAG, "onHuKuPosUrlApi ~ posOssUrl = " + data);
        long nextDelay = posUrlDelay;
        if (error != null) {
            nextDelay += posUrlBackoff.nextDelay();
        } else {
            posUrlBackoff.resetDelay();
        }
        handler.removeMessages(MSG_POS_URL);
        handler.sendEmptyMessageDelayed(MSG_POS_URL, nextDelay);
        if (error != null) {
            Logger.errorThrowable(TAG, error, "onHuKuPosUrlApi ~ error:");
            return;
        }
        if (TextUtils.isEmpty(data)) {
            return;
        }
        Message message = handler.obtainMessage(MSG_POS_URL_READY, data);
        handler.sendMessage(message);
    }

    /**
     * Builds the endpoint on the base address in lastState and sends the ids and current token; no
     * config or expiry check is made here because MSG_POS_URL is posted only from sold-out and URL
     * results.
     */
    private void requestPosUrl() {
        if (posUrlRequest != null) {
            posUrlRequest.cancel();
            posUrlRequest = null;
        }
        String posUrlApi = lastState;
        posUrlApi += "hll-basic-info-api/feign/shop/menu/getPOSUrl";
        posUrlRequest = new PosOssUrlApi(posUrlApi, groupId, brandId, storeId, channelCode, token.token).makeRequest(
                (String data, NetCoreException error) -> onPosUrlApiResult(data, error), App.getApiTask(), ApiRequest.getNO_RETRY());
    }
    /**
     * Returns silently when an id is missing, so no retry is queued until another MSG_TOKEN is
     * posted.
     */
    private void requestToken() {
        if (isConfigIncomplete()) {
            return;
        }
        if (tokenRequest != null) {
            tokenRequest.cancel();
            tokenRequest = null;
        }
        String tokenApi = lastState;
        tokenApi += "oauth2/token";
        tokenRequest = new PosTokenApi(tokenApi, groupId, appId,
                appSecret).makeRequest((CBDTokenBean data, NetCoreException error) -> onTokenApiResult(data, error),
                App.getApiTask(),ApiRequest.getNO_RETRY());
    }

    /**
     * True when any of the four ids is null or empty; appId and appSecret are not checked. stop
     * clears the ids so queued work returns early.
     */
    private boolean isConfigIncomplete() {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(brandId)
                || TextUtils.isEmpty(channelCode) ||TextUtils.isEmpty(storeId)) {
            return true;
        }
        return false;
    }
    /**
     * Order matters: config check, cancel the previous call, then token check. With an expired
     * token the poll is abandoned here and resumes from onTokenApiResult.
     */
    private void requestSoldOut() {
        if (isConfigIncomplete()) {
            return;
        }
        if (soldOutRequest != null) {
            soldOutRequest.cancel();
            soldOutRequest = null;
        }
        if (scheduleTokenIfExpired()) {
            return;
        }
        String api = lastState;
        api += "md-goods-estimate-api/goods/estimate/query";
        soldOutRequest = new PosSoldOutApi(api, groupId, brandId, storeId,channelCode,token.token).makeRequest(
                (HashMap data, NetCoreException error) -> onSoldOutApiResult(data, error), App.getApiTask(),ApiRequest.getNO_RETRY());
    }
    /**
     * Reschedules itself before handling the data so the poll chain never breaks; on success the
     * current soldOutDelay is reused.
     */
    private void onSoldOutApiResult(HashMap data, NetCoreException error) {
        soldOutRequest = null;
        if (error != null) {
            soldOutDelay = soldOutBackoff.nextDelay();
        }
        if (TextUtils.equals(groupId, specialGroupId)) {
            soldOutDelay = 60 * 1000L;
        }
        handler.sendEmptyMessageDelayed(MSG_SOLD_OUT, soldOutDelay);
        // Starts the POS URL chain once per connection cycle; onNetworkDisconnected sets the flag
        // back.
        if(firstSync){
            handler.sendEmptyMessage(MSG_POS_URL);
            firstSync = false;
        }
        if (error != null) {
            Logger.errorFormat(TAG, "soldOutApi ~ error:", error);
            String errorMsg = error.message;
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = error.getMessage();
            }
            // Keeps the map non-null so the rebuild below does not stop at its null check.
            if (soldOutMap == null) {
                soldOutMap = new HashMap<>();
            }
            HukuSessionCheck.getInstance().notifyError(1281,
                    "蓝鲸屏幕请求弧酷云平台沽清接口失败,错误码" + error.code + "，错误信息：" + errorMsg);
        } else {
            // A null result keeps the previous map.
            if (data != null) {
                soldOutMap = data;
            }
            HukuSessionCheck.getInstance().notifySuccess(1281,
                    "弧酷云平台售罄接口数据已同步到蓝鲸屏幕，最后一次同步时间："
                    + HukuSessionCheck.getInstance().getCurrentDate());
        }
        // Runs on failure too, reapplying the last sold-out state to the last downloaded menu.
        updateSoldOutAndMenu(posMenuJson, soldOutMap);
    }

    /**
     * Replaces the whole foodKey-to-units map, then re-pushes the current menu with the new unit
     * prices.
     */
    private void updateMiniProgramData(List infos) {
        unitsByFoodCode.clear();
        for (Object iter : infos) {
            MiniProgramData obj = (MiniProgramData) iter;
            unitsByFoodCode.put(obj.foodKey, obj.units);
        }
        pushMenuToPos();
    }

    /**
     * On success it marks the presenter online, keeps the raw array in posMenuJson and rebuilds
     * the menu with the current sold-out map. On failure it reports code 1282 and leaves the last
     * menu untouched.
     */
    private void onMenuApiResult(JSONArray data, NetCoreException error) {
        menuRequest = null;
        if (error != null) {
            Logger.errorThrowable(TAG, error, "menuApi ~ error:");
            if (!TextUtils.isEmpty(error.message)) {
                HukuSessionCheck.getInstance().notifyError(1282,
                        "接口错误码" + error.code + "，错误信息：" + error.message);
            } else {
                HukuSessionCheck.getInstance().notifyError(1282,
                        "接口错误码" + error.code + "，错误信息：" + error.getMessage());
            }
            return;
        }
        HukuSessionCheck.getInstance().notifySuccess(1282,
                "弧酷云平台菜单接口数据已同步到蓝鲸屏幕，最后一次同步时间："
                + HukuSessionCheck.getInstance().getCurrentDate());
        notifyOnline(true);
        posMenuJson = data;
        updateSoldOutAndMenu(data, soldOutMap);
    }

    /**
     * posOssUrl is the full address from the URL poll; a new download cancels one that is still
     * running.
     */
    private void fetchPosData(String posOssUrl) {
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        menuRequest = new PosJsonArrayApi(posOssUrl).makeRequest(
                (JSONArray data, NetCoreException error) -> onMenuApiResult(data, error), App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    /**
     * A non-empty POS array is converted by parseHukuMenu; otherwise the menu already in emptyJson
     * is filtered again by parseVisibleMenu. Nothing is pushed when the map is null, the result is
     * empty, the network is down or isSameData matches it with menuJson.
     */
    private void updateSoldOutAndMenu(JSONArray data, HashMap soldOut) {
        if (soldOut == null) {
            return;
        }
        JSONArray result = null;
        if (data != null && data.length() > 0) {
            result = parseHukuMenu(this.groupId, data.toString(), soldOut);
        } else {
            // The menu key of emptyJson holds the last pushed menu, so a sold-out change can be
            // applied before any POS download.
            JSONArray menu = emptyJson.optJSONArray("menu");
            if (menu == null){
                return;
            }
            result = MenuDataParser.getInstance().parseVisibleMenu(menu,soldOut);
        }
        if (result == null || result.length() == 0) {
            return;
        }
        if (!networkMonitor.isConnected()) {
            return;
        }
        // 如果给云端的数据不相同，则再同步数据
        if (isSameData(menuJson,result)){
            return;
        }
        try {
            // Stores a copy parsed from the result's text, so menuJson shares no objects with
            // result.
            menuJson = new JSONArray(result.toString());
            pushMenuToPos();
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "updateSoldOutAndMenu ~ error:", e);
        }
    }

    /**
     * Prefers the merged menu; when the merge yields null it falls back to menuJson, and does
     * nothing if that is empty too. notifyMenuData receives a one-element array wrapping
     * emptyJson, and the same menu is recorded in menuStorage.
     */
    private void pushMenuToPos() {
        try {
            MenuRecord info = null;
            JSONArray combineMenuArray = mergeMenuWithUnits();
            if (combineMenuArray != null) {
                // Putting the merged menu under the menu key also makes it the fallback source in
                // updateSoldOutAndMenu.
                emptyJson.put(MENU_KEY, combineMenuArray);
                info = new MenuRecord("hllDataServer", combineMenuArray);
            } else {
                if (menuJson == null || menuJson.length() == 0) {
                    return;
                }
                emptyJson.put(MENU_KEY, menuJson);
                info = new MenuRecord("hllDataServer", menuJson);
            }
            // Marks the payload valid whatever the network listener last set.
            emptyJson.put(ERROR_CODE_KEY, 200);
            JSONArray tmp = new JSONArray();
            tmp.put(emptyJson);
            // 通知给 pos 更新
            notifyMenuData(tmp);
            // 通知云端更新
            menuStorage.addUpdateRecord(info);
            HukuSessionCheck.getInstance().notifySuccess(1536,
                    "蓝鲸设备和" + platformName
                    + "中台成功建立通信，售罄菜单功能正在运行中...,若不显示数据，请联系技术人员检查模板！");
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, e, "menuApi ");
        }
    }
    /**
     * Returns null for an empty menu. For each item whose foodCode has mini-program units, a unit
     * with the same unitKey gets its miniProgramPrice set, and a unit with no match is appended
     * with every price set to appExclusivePrice. Example: menu units A and B with mini-program
     * units B and C leave A unchanged, reprice B and add C.
     */
    private JSONArray mergeMenuWithUnits() throws JSONException {
        if (menuJson == null || menuJson.length() == 0) {
            return null;
        }
        JSONArray combinedArray = null;
        Type listType = new TypeToken<List<MenuData>>(){}.getType();
        // Converts to typed objects with Gson so units can be edited, then back to JSON below.
        List<MenuData> menuDataList = gson.fromJson(menuJson.toString(), listType);
        for(int index = 0 ;index < menuDataList.size();index++) {
            MenuData menuData = menuDataList.get(index);
            List<MiniProgramData.UnitsDTO> unitDTOList = (List) unitsByFoodCode.get(menuData.foodCode);
            if (unitDTOList == null || unitDTOList.isEmpty()) {
                continue;
            }
            boolean find = false;
            for (MiniProgramData.UnitsDTO unitDTO : unitDTOList) {
                find = false;
                for (int i = 0; i < menuData.units.size(); i++) {
                    MenuData.UnitsBean unit = menuData.units.get(i);
                    if (TextUtils.equals(unit.unitKey, unitDTO.unitKey)) {// 小程序价格替换成规格价格
                        unit.miniProgramPrice = unitDTO.appExclusivePrice;
                        menuData.units.set(i, unit);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    // POS返回的小程序数据在云端这里没有。就要把小程序的数据同步给云端
                    MenuData.UnitsBean unit = new MenuData.UnitsBean();
                    unit.price = unitDTO.appExclusivePrice;
                    unit.unit = unitDTO.unit;
                    unit.unitKey = unitDTO.unitKey;
                    unit.vipPrice = unitDTO.appExclusivePrice;
                    unit.originalPrice = unitDTO.appExclusivePrice;
                    unit.miniProgramPrice = unitDTO.appExclusivePrice;
                    menuData.units.add(unit);
                }
            }
            menuDataList.set(index,menuData);
        }
        String menuJson = gson.toJson(menuDataList);
        combinedArray = new JSONArray(menuJson);
        return combinedArray;
    }

    /**
     * Converts POS items to MenuData, keeping only those whose groupShopType is sku. Each spec
     * becomes a unit with localValue 100 unless item name plus spec name is a sold-out key. For
     * groupId 317964 any such key gives 0; for other groups only a value of 0 does. Example: name
     * Tea and spec Large give the key TeaLarge, and a value of 1 for another group leaves it at
     * 100.
     */
    public JSONArray parseHukuMenu(String groupId, String jsonStr, HashMap soldOutData) {
        List<MenuData> parsedMenuList = new ArrayList();
        Type listType = new TypeToken<List<HuKuPosJsonData>>(){}.getType();
        List<HuKuPosJsonData> hkMenuList = gson.fromJson(jsonStr, listType);
        for (HuKuPosJsonData hkMenuData : hkMenuList) {
            MenuData unifiedMenuData = new MenuData();
            // 只取SKU商品，其他为组合商品
            if (!TextUtils.equals(hkMenuData.groupShopType,"sku")) {
                continue;
            }
            unifiedMenuData.foodCategoryCode = hkMenuData.classifyCode+"";
            unifiedMenuData.foodCategoryName =hkMenuData.classifyName;
            unifiedMenuData.foodCode = hkMenuData.spuId;
            unifiedMenuData.foodName =hkMenuData.name;
            unifiedMenuData.menuType =hkMenuData.goodsSubtype;
            for (HuKuPosJsonData.MenuGoodsSpecListDTO menuGoodsSpecList : hkMenuData.menuGoodsSpecList){
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                unitsBean.unitKey = menuGoodsSpecList.skuId;
                unitsBean.unit = menuGoodsSpecList.name;
                unitsBean.originalPrice = menuGoodsSpecList.generalPrice;
                // vipPrice starts as generalPrice and is replaced only when generalVipPrice is
                // non-empty.
                unitsBean.vipPrice = menuGoodsSpecList.generalPrice;
                unitsBean.price = menuGoodsSpecList.generalPrice;
                if(!TextUtils.isEmpty(menuGoodsSpecList.generalVipPrice)){
                    unitsBean.vipPrice = menuGoodsSpecList.generalVipPrice;
                }
                unitsBean.localValue = "100";
                String varFoodName = hkMenuData.name + menuGoodsSpecList.name;
                if (!soldOutData.isEmpty() && soldOutData.containsKey(varFoodName)) {
                    unitsBean.localValue = "0";
                    if (!TextUtils.equals("317964",groupId)) {
                        String foodIsNewProduct = (String) soldOutData.get(varFoodName);
                        if (TextUtils.equals("0",foodIsNewProduct)){
                            unitsBean.localValue = "0";
                        }else {
                            unitsBean.localValue = "100";
                        }
                    }
                }
                unifiedMenuData.units.add(unitsBean);
            }
            parsedMenuList.add(unifiedMenuData);
        }
        return toJsonArray(parsedMenuList);
    }
    /**
     * Returns an empty array when Gson's output cannot be parsed, so callers never get null.
     */
    private JSONArray toJsonArray(List<MenuData> list) {
        String jsonStr = gson.toJson(list);
        try {
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }
    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_TOKEN:
                requestToken();
                break;
            case MSG_SOLD_OUT:
                requestSoldOut();
                break;
            case MSG_POS_URL:
                requestPosUrl();
                break;
            case MSG_POS_URL_READY:
                String posOssUrl = (String)msg.obj;
                fetchPosData(posOssUrl);
                break;
        }
    }

    @Override
    protected void onNetworkConnected() {
        handler.removeMessages(MSG_SOLD_OUT);
        handler.sendEmptyMessage(MSG_SOLD_OUT);
    }

    @Override
    protected void onNetworkDisconnected() {
        if (posUrlRequest != null) {
            posUrlRequest.cancel();
            posUrlRequest = null;
        }
        if (menuRequest != null) {
            menuRequest.cancel();
            menuRequest = null;
        }
        if (soldOutRequest != null) {
            soldOutRequest.cancel();
            soldOutRequest = null;
        }
        firstSync = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onConfigUpdated(ConfigInfo configInfo) {
        if (configInfo == null) {
            return;
        }
        JSONObject groupConfig = configInfo.get("huku_group_info");
        JSONObject storeConfig = configInfo.get("huku_call");
        if (groupConfig == null) {
            Logger.error(TAG, "baseUpdateConfig -> [huku_group_info] is null");
            return;
        }
        if (storeConfig == null) {
            Logger.error(TAG, "baseUpdateConfig -> [huku_call] is null");
            return;
        }
        appId = groupConfig.optString("appid");
        appSecret = groupConfig.optString("appsecret");
        groupId = groupConfig.optString("groupid");
        brandId = groupConfig.optString("brandId");
        channelCode =groupConfig.optString("channelCode");
        storeId = storeConfig.optString("entityid");
    }

    @Override
    public void start2(String groupId, String storeId) {
        super.start2(groupId, storeId);
        ConfigInfo configInfo = configManager.getConfigInfo();
        onConfigUpdated(configInfo);
        Logger.debug("CBDMiddlePlatformHelper","start() groupId = " + this.groupId + ", brandId = " + brandId
                + ", channelId = " + channelCode + ", storeId = " + this.storeId);
        networkMonitor.addListener(networkListener2);
        if(!isMenu()) {
            return;
        }
        if ("317964".equals(this.groupId)) {
            platformName ="云禾坊";
            lastState = "https://open-gateway.shuxinyc.com/";
        } else {
            platformName ="弧酷";
            lastState = "https://open-gateway.shuxinyc.shop/";
        }
        if (isConfigIncomplete()) {
            HukuSessionCheck.getInstance().notifyError(256,
                    platformName + "中台的集团ID、品牌ID或渠道ID没有配置");
            return;
        }
        HukuSessionCheck.getInstance().notifySuccess(256,
                platformName + "中台的集团ID、品牌ID和渠道ID已配置");
        menuDataHub.addListener(menuListener);
        // Stored records are shown first, so the screen has a menu before any network result
        // arrives.
        menuStorage.getAllRecordsAsync(info -> onMenuRecord(info));
        onNetworkConnected();
    }

    /**
     * Shows a stored menu as it is, with an empty order list; it is not written back to storage.
     */
    private void onMenuRecord(MenuRecord info)  {
        try {
            if (info == null || info.json.length() == 0) {
                return;
            }
            emptyJson.put(MENU_KEY, info.json);
            emptyJson.put(ERROR_CODE_KEY, 200);
            emptyJson.put("order", new JSONArray());
            JSONArray newMenuData = new JSONArray();
            newMenuData.put(emptyJson);
            notifyMenuData(newMenuData);
        } catch (JSONException e) {
            Logger.errorFormat(TAG, "onRecodes ~ error:", e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        groupId = null;
        brandId = null;
        channelCode = null;
        storeId = null;
        networkMonitor.removeListener(networkListener2);
        onNetworkDisconnected();
        menuDataHub.removeListener(menuListener);
    }
}
