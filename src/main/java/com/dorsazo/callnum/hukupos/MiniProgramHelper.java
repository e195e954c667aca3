/*
 * Polls an exclusive-price endpoint for a configured entity, keeps the last parsed list of
 * MiniProgramData, and pushes each changed list to registered listeners. start2 reads the group
 * and entity ids from config and, once both are present and isMenu() holds, picks a base URL and
 * sends MSG_REFRESH. onMessage turns that message into requestExclusivePrice, whose callback
 * handleExclusivePriceResponse schedules the next MSG_REFRESH before it looks at the result. stop
 * and onNetworkDisconnected drop the queued message, the pending request and the cached list. One
 * shared instance is reached through getInstance.
 */
package com.dorsazo.callnum.hukupos;

import app.callnum.presenter.CallNumPresenter;
import app.callnum.api.MiniProgramApi;
import app.screen.ScreenClient2;
import app.util.Logger;
import app.util2.BackoffTimer;

import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.hukupos.bean.MiniProgramData;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MiniProgramHelper extends CallNumPresenter{

    /**
     * The nested holder is initialized on the first getInstance call, so the instance is created
     * lazily and only once, under the JVM's class-initialization locking.
     */
    private static abstract class InstanceHolder{
        public static final MiniProgramHelper INSTANCE = new MiniProgramHelper();
    }
    private final String TAG ="HuKuMiniProgramHelper";
    public static MiniProgramHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private MiniProgramHelper() {
    }

    /**
     * Delay before the next poll in ms: 2 * 60 * 1000 = 120000, or two minutes, after a success.
     * Each failure adds retryBackoff.nextDelay() on top of the current value, so consecutive
     * failures keep lengthening it until a success resets it.
     */
    private long retryDelay = 2 * 60 * 1000;
    private final ScreenClient2 configManager = ScreenClient2.getInstance();
    private final int MSG_REFRESH = 512;

    public interface OnDataChangedListener {
        void onDataChanged(List<MiniProgramData> list);
    }
    /**
     * Runs as the request callback. It clears pendingRequest and schedules the next MSG_REFRESH
     * first, replacing any queued one, so polling continues after errors and empty bodies as well
     * as after data.
     */
    private void handleExclusivePriceResponse(String data, NetCoreException error) {
        this.pendingRequest = null;
        if (error != null) {
            this.retryDelay += this.retryBackoff.nextDelay();
        } else {
            this.retryDelay = 2 * 60 * 1000;
        }
        this.handler.removeMessages(MSG_REFRESH);
        this.handler.sendEmptyMessageDelayed(MSG_REFRESH, this.retryDelay);
        if (error != null) {
            Logger.errorThrowable(TAG, error, "menuApi ~ error:");
            // Prefers the error's message field and falls back to getMessage() when that field is
            // empty. Both paths report under status 1283 and skip parsing.
            if (!TextUtils.isEmpty(error.message)) {
                HukuSessionCheck.getInstance().notifyError(1283,"接口错误码" + error.code + "，错误信息：" + error.message);
                return;
            }
            HukuSessionCheck.getInstance().notifyError(1283,"接口错误码" + error.code + "，错误信息：" + error.getMessage());
            return;
        } else if (TextUtils.isEmpty(data)) {
            return;
        }
        // Parses with the TypeToken subclass so Gson yields typed MiniProgramData elements. The
        // equality check below relies on MiniProgramData and UnitsDTO equals, so listeners only
        // hear about lists that differ element by element, in order.
        List<MiniProgramData> temp = this.gson.fromJson(data, new MiniProgramListToken(this).getType());
        // A null cache, on the first response or after a disconnect, always counts as changed.
        if (this.miniProgramList == null || !this.miniProgramList.equals(temp)) {
            Logger.debug(TAG, "miniProgramApi: json ~ " + data);
            miniProgramList = temp;
            HukuSessionCheck.getInstance().notifySuccess(1283,"弧酷小程序接口数据已同步到门店屏幕，当前商品数量：" + this.miniProgramList.size() + "个，最后一次同步时间：" + HukuSessionCheck.getInstance().getCurrentDate());
            notifyListeners(this.miniProgramList);
        }
    }
    private CancelableTask pendingRequest;
    private void requestExclusivePrice() {
        // Cancels any in-flight call first, so at most one request is pending. The URL is
        // lastState plus the path, and entityId is passed to the API.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        MiniProgramApi api = new MiniProgramApi(this.lastState + "/horizontal-alliances/menuScreen/exclusivePrice", this.entityId);
        this.pendingRequest = api.makeRequest((response, error) -> handleExclusivePriceResponse((String) response, error),
                App.getApiTask(), ApiRequest.getNO_RETRY());
    }
    private List<MiniProgramData> miniProgramList;
    /**
     * Plain ArrayList: duplicates are kept and each registration is notified, and remove drops one
     * occurrence. A listener must not add or remove listeners inside onDataChanged, because the
     * for-each loop would throw ConcurrentModificationException.
     */
    private final List<OnDataChangedListener> dataListeners = new ArrayList();
    public void notifyListeners(List<MiniProgramData> list) {
        for (OnDataChangedListener listener : this.dataListeners) {
            listener.onDataChanged(list);
        }
    }

    public void addListener(OnDataChangedListener listener) {
        this.dataListeners.add(listener);
    }
    public void removeListener(OnDataChangedListener listener) {
        this.dataListeners.remove(listener);
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == MSG_REFRESH) {
            requestExclusivePrice();
        }
    }
    @Override
    protected void onNetworkConnected() {
        // Sends MSG_REFRESH with no delay, so the first request starts at once rather than after
        // retryDelay.
        this.handler.sendEmptyMessage(this.MSG_REFRESH);
    }

    @Override
    protected void onNetworkDisconnected() {
        this.handler.removeMessages(this.MSG_REFRESH);
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        // Clearing the cache makes the next successful response count as changed and reach
        // listeners again.
        this.miniProgramList = null;
    }
    private String groupId;
    private String entityId;

    @Override
    protected void onConfigUpdated(ConfigInfo configInfo) {
        // A null config, or a missing huku_group_info or huku_call object, returns early and keeps
        // the previous ids. optString yields an empty string for an absent key, which
        // isConfigIncomplete treats as missing.
        if (configInfo == null) {
            return;
        }
        JSONObject gr = configInfo.get("huku_group_info");
        JSONObject hc = configInfo.get("huku_call");
        if (gr == null) {
            Logger.error(TAG, "baseUpdateConfig -> [huku_group_info] is null");
            return;
        }
        if (hc == null) {
            Logger.error(TAG, "baseUpdateConfig -> [huku_call] is null");
            return;
        }
        groupId = gr.optString("groupid");
        entityId = hc.optString("entityid");
    }
    private String brandName;

    @Override
    public void start2(String s, String s1) {
        super.start2(s, s1);
        // Config is re-read on every start, so the ids reflect the current ScreenClient2 config
        // before the checks below.
        this.onConfigUpdated(this.configManager.getConfigInfo());
        Logger.debug(TAG,"start() groupId = "+s+", storeId = "+s1);
        if (!this.isMenu()) {
            return;
        }
        // When both ids are present, this reports under status 256, chooses the base URL from the
        // first argument, then starts polling through onNetworkConnected.
        if (!isConfigIncomplete()) {
            HukuSessionCheck.getInstance().notifySuccess(256, this.brandName + "中台的集团ID、品牌ID或渠道ID没有配置");
            // this group is served by its own gateway
            if ("317964".equals(s)) {
                this.brandName = "示例品牌";
                this.lastState = "https://open-gateway.example";
            } else {
                this.lastState = "https://open-gateway.shuxinyc.shop";
            }
            this.onNetworkConnected();
            return;
        }
        // When either id is empty, this reports an error under status 256 and no poll is
        // scheduled.
        HukuSessionCheck.getInstance().notifyError(256, this.brandName + "中台的集团ID、品牌ID或渠道ID没有配置");
    }
    private boolean isConfigIncomplete() {
        return TextUtils.isEmpty(this.groupId) || TextUtils.isEmpty(this.entityId);
    }
    @Override
    public void stop() {
        super.stop();
            // Reuses the disconnect teardown, so a stopped helper has no queued refresh, no
            // pending request and no cached list.
            this.onNetworkDisconnected();
    }
    /**
     * Supplies the increment that handleExclusivePriceResponse adds to retryDelay after each
     * failed request.
     */
    private final BackoffTimer retryBackoff = new BackoffTimer(1000L, 10000L);
}
