/*
 * Runs a call-number module that, once it is given an hll_ip, starts data sources and passes every
 * JSON array they deliver to notifyNewCall, with status text going to notifyStateChange.
 * applyConfig builds the base URL, and startCbdShow picks the sources. CBDShowManager starts when
 * the screen name contains "call", OpenAPIManager when both store IDs are configured, and
 * GetHLLSQLTask when the name contains "menu". A Handler on the main looper runs two polls, each
 * of which queues its own next run 1500 ms after a result, and it also stops OpenAPIManager on
 * request. Reconfiguration and teardown go through stopAll, which cancels the pending request,
 * clears queued messages and releases each source.
 */
package app.pelvatix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import apirequest.ResultCallback;

import ashy.earl.common.task.CancelableTask;

import app.pos.PosManager;
import app.screen.ScreenClient2;
import app.util.Logger;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.pelvatix.core.KdsUserInfoApi;
import com.dorsazo.callnum.pelvatix.core.MenuDataParser;
import com.dorsazo.callnum.pelvatix.menu.CBDShowManager;
import com.dorsazo.callnum.pelvatix.menu.GetHLLSQLTask;
import com.dorsazo.callnum.pelvatix.menu.OpenAPIManager;
import com.dorsazo.callnum.meituan.bean.ApiConfig;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.Status;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 哗啦啦叫号
 */
public class PelvatixCallNumService extends CallnumModule {
    public static long lastCallTime = Long.MIN_VALUE;

    private final String tag = "PelvatixCallnum";
    private CBDShowManager cbdShowManager;
    private OpenAPIManager openApiManager = OpenAPIManager.get();
    private JSONObject config;
    private final ScreenClient2 configStore = ScreenClient2.getInstance();
    private String defaultPort = "8999";
    /**
     * Base URL for both polls; it stays null until applyConfig finds an hll_ip, and the poll
     * methods return early while it is empty.
     */
    private String callNumber;
    /**
     * Allows one request in flight across both polls; each poll returns early while this is set,
     * and each callback clears it before queuing its next run.
     */
    private CancelableTask pendingRequest;
    private GetHLLSQLTask sqlTask;
    /**
     * Handler message codes; case 1 below is the menu-data poll.
     */
    private final int msgNetworkCall = 33;
    private final int msgStopOpenApi = 34;
    /**
     * Bound to the main looper, so both polls, the OpenAPI shutdown and the posted SQL
     * notifications run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    requestMenuData(callNumber);
                    break;
                case msgNetworkCall:
                    requestCallNum(callNumber);
                    break;
                // Nulling the field after stop makes later stop messages and stopAll skip it.
                case msgStopOpenApi:
                    if (openApiManager != null) {
                        openApiManager.stop();
                        openApiManager.removeOpenAPIListener(openApiListener);
                        openApiManager = null;
                    }
                    break;
            }
        }
    };

    CBDShowManager.CBDShowListener cbdListener = new CBDShowManager.CBDShowListener() {

        @Override
        public void showMenuData(JSONArray jsonArray) {
            notifyStateChange(Status.info("哗啦啦局域网模式下，售罄功能正在运行中..."));
            notifyNewCall(jsonArray);
        }

        @Override
        public void showCallData(JSONArray jsonArray) {
            notifyStateChange(Status.info("哗啦啦局域网模式下，叫号功能正在运行中..."));
            notifyNewCall(jsonArray);
        }

        @Override
        public void onStatusMessage(int status, String msg) {
            notifyStateChange(Status.info(msg));
        }

        @Override
        public void onStatistics(int event, int count) {
            // A count of exactly 128 shuts down the OpenAPI source, through a handler message
            // rather than a direct call.
            if (count == 128 && openApiManager != null) {
                handler.sendEmptyMessage(msgStopOpenApi);
            }
        }

    };


    OpenAPIManager.OpenAPIListener openApiListener = new OpenAPIManager.OpenAPIListener() {
        @Override
        public void showMenuData(JSONArray jsonArray) {
            notifyStateChange(Status.info("哗啦啦云平台模式下，售罄功能正在运行中..."));
            notifyNewCall(jsonArray);
        }

        @Override
        public void onStatusMessage(int status, String msg) {
            notifyStateChange(Status.info(msg));
        }
    };

    public PelvatixCallNumService() {
        super("pelvatix", "waitready", 400, "pelvatix_call");
    }

    @Override
    protected void onStartup(JSONObject config) {
        this.config = config;
        applyConfig();
    }

    @Override
    protected void onReconfig(JSONObject config) {
        // Stops every source from the old config before the new one is applied; resetState also
        // nulls config, which the next line sets again.
        this.resetState();
        this.config = config;
        applyConfig();
    }

    @Override
    protected void onTeardown() {
        resetState();
    }

    private void resetState() {
        this.config = null;
        stopAll();
    }


    private void applyConfig() {
        // Each early return leaves nothing started: no config, no screen info, or an empty hll_ip.
        if (config == null) {
            return;
        }
        Logger.info(tag, "onReconfig config:" + config);
        if (configStore.getScreenInfo() == null) {
            return;
        }
        if (TextUtils.isEmpty(config.optString("hll_ip"))) {
            return;
        }
        callNumber = "http://" + config.optString("hll_ip") + ":" + defaultPort;
        ApiConfig apiCfg = buildApiConfig();
        startCbdShow(apiCfg);
    }


    /**
     * Returns null when either the rootgroup_info root store ID or the shop_info store ID is
     * missing or empty; the root ID reaches MenuDataParser before the second check, even when null
     * is returned.
     */
    private ApiConfig buildApiConfig() {
        ConfigInfo configInfo = configStore.getConfigInfo();
        JSONObject obj = configInfo.get("rootgroup_info");
        String mRootStoreId = obj == null ? null : obj.optString("partner_rootstoreid", "");
        if (TextUtils.isEmpty(mRootStoreId)) {
            return null;
        }
        MenuDataParser.getInstance().setRootGroupId(mRootStoreId);
        obj = configInfo.get("shop_info");
        String mPartnerStoreId = obj == null ? null : obj.optString("partner_storeid", "");
        if (TextUtils.isEmpty(mPartnerStoreId)) {
            return null;
        }

        return new ApiConfig(mRootStoreId, mPartnerStoreId);
    }

    private void startCbdShow(ApiConfig apiCfg) {
        cbdShowManager = CBDShowManager.get();
        // The screen-name checks are independent, so a name containing both "call" and "menu"
        // starts both sources.
        if (configStore.getScreenInfo().getName().contains("call")) {
            notifyStateChange(Status.info("哗啦啦功能模块局域网接口参数已配置，正在启动...," +
                    "若长时间停在此步骤，请检查screenName是否已修改为要求格式"));

            cbdShowManager.addCBDShowListener(cbdListener);
            cbdShowManager.start();
            Logger.info(tag, "PelvaTix [New Show] config is OK !");
        }
        // OpenAPIManager starts only when buildApiConfig found both store IDs.
        if (apiCfg != null) {
            openApiManager = OpenAPIManager.get();
            openApiManager.addOpenAPIListener(openApiListener);
            openApiManager.start(apiCfg.rootGroupId, apiCfg.rootStoreId);
        }
        if (configStore.getScreenInfo().getName().contains("menu")) {
            // The SQL task is given the bare hll_ip, not callNumber.
            sqlTask = new GetHLLSQLTask(config.optString("hll_ip"));
            sqlTask.setListener(sqlListener);
            sqlTask.start();
        }
    }

    private final GetHLLSQLTask.OnHLLSQLDataListener sqlListener = new GetHLLSQLTask.OnHLLSQLDataListener() {
        @Override
        public void onOrderFoodList(JSONArray jsonArray) {
            // Posting to the main handler makes notifyNewCall run on the main thread, whatever
            // thread the task reports from.
            handler.post(() -> notifyNewCall(jsonArray));
        }

        @Override
        public void onMenuFoodList(JSONArray jsonArray) {
            handler.post(() -> notifyNewCall(jsonArray));
        }

        @Override
        public void onSQLStatusStatistics(int queryCountTotal, int querySuccessTotal) {
        }
    };

    private void stopAll() {

        cancelPendingTask();
        if (sqlTask != null) {
            sqlTask.onCancel();
            sqlTask = null;
        }
        if (cbdShowManager != null) {
            cbdShowManager.onStop();
            cbdShowManager.removeCBDShowListener(cbdListener);
            cbdShowManager = null;
        }
        if (openApiManager != null) {
            openApiManager.removeOpenAPIListener(openApiListener);
            openApiManager.stop();
            openApiManager = null;
        }
    }

    private void cancelPendingTask() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        // Removes every queued message and posted runnable, which ends both poll loops and drops
        // any SQL notifications not yet delivered.
        handler.removeCallbacksAndMessages(null);
    }

    private void requestCallNum(String callNum) {
        if (TextUtils.isEmpty(callNum)) {
            return;
        }
        if (pendingRequest != null) {
            return;
        }
        KdsUserInfoApi apiReq = new KdsUserInfoApi(callNum);
        pendingRequest = apiReq.makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
            @Override
            public void onResult(JSONArray response, NetCoreException error) {
                handleResult(response, error);
            }

            public void handleResult(JSONArray jsonArray, NetCoreException error) {
                // The next poll is queued before the result is checked, so polling goes on after
                // errors.
                pendingRequest = null;
                handler.sendEmptyMessageDelayed(msgNetworkCall, 1500);
                if (error != null) {
                    error.printStackTrace();
                } else {

                    if (jsonArray != null) {
                        // Notifies only when the JSON text differs from the last array notified,
                        // then keeps a deep copy for the next comparison.
                        if (!isEqual(jsonArray, cachedCallData)) {
                            notifyNewCall(jsonArray);
                            notifyStateChange(Status.info("哗啦啦旧版叫号功能正在运行中...，若不显示数据请检查模板"));
                            try {
                                cachedCallData = new JSONArray(jsonArray.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, PosManager.getInstance().getTaskQueue(), ApiRequest.getNO_RETRY());

    }

    /**
     * Static, so the last notified array is shared by all instances and survives teardown and
     * reconfiguration.
     */
    private static JSONArray cachedCallData;

    private boolean isEqual(JSONArray jsonArray, JSONArray cachedCallData) {
        // A null argument on either side counts as different, so the first non-null result is
        // always notified.
        if (jsonArray != null && cachedCallData != null) {
            String j1 = jsonArray.toString();
            String j2 = cachedCallData.toString();
            if (j1.equals(j2)) {
                return true;
            }
        }
        return false;
    }

    private void requestMenuData(String callNum) {
        if (TextUtils.isEmpty(callNum)) {
            return;
        }
        if (pendingRequest != null) {
            return;
        }
        PelvatixCallNumRequest apiReq = new PelvatixCallNumRequest(callNum);
        pendingRequest = apiReq.makeRequest(new ResultCallback<JSONArray, NetCoreException>() {
            public void handleResult(JSONArray jsonArray, NetCoreException error) {
                pendingRequest = null;
                // Unlike requestCallNum, this forwards every non-null result without comparing it
                // to cached data.
                handler.sendEmptyMessageDelayed(1, 1500);
                if (error != null) {
                    error.printStackTrace();
                    return;
                }
                if (jsonArray != null) {
                    notifyNewCall(jsonArray);
                }
            }

            @Override
            public void onResult(JSONArray response, NetCoreException error) {
                handleResult(response, error);
            }
        });
    }
}
