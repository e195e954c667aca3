/*
 * Polls the POS for call orders and for wait-time data, builds a display-ready JSON array from
 * them, and pushes it to registered listeners only when its serialized form changes. queryCall
 * reschedules itself two seconds after every reply, and message 18 runs queryWaitTime, which
 * reschedules after eight seconds. parseOrderData drops orders in states 2 and 3, keeps a rolling
 * 16-entry history of called numbers, and flags newly called orders via cacheTimestamp. It then
 * appends history and wait-time entries. A changed wait time re-runs parseOrderData on the cached
 * raw order string, so both sources merge without waiting for the next order poll.
 */
package com.dorsazo.callnum.meituan.call;

import app.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.meituan.MeiTuanSession;
import com.dorsazo.callnum.meituan.bean.CallData;
import com.dorsazo.callnum.meituan.bean.CallOrderSourceTypeEnum;
import com.dorsazo.callnum.meituan.bean.ThirdPartyCallOrder;
import com.dorsazo.callnum.meituan.bean.ThirdPartyCallOrderStatusEnum;
import com.dorsazo.callnum.meituan.bean.WaitTimeData;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MeiTuanCallManager extends MeiTuanManager{

    /**
     * Holder-class idiom: the instance is built on the first get(), and the JVM's class
     * initialization makes that construction happen once.
     */
    private static class MySelf {
        public static final MeiTuanCallManager instance = new MeiTuanCallManager();
    }

    public static MeiTuanCallManager get() {
        return MySelf.instance;
    }

    private MeiTuanCallManager () {
        // Starting the flag threshold at the current time keeps orders called before startup from
        // being flagged 1314 on the first poll.
        cacheTimestamp = System.currentTimeMillis();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DEMO_POST_API);
        App.requireContext().registerReceiver(new DemoPostApiReceiver(), filter);
    }

    /**
     * Takes the newest timestamp among state-0 orders and posts only if it changed since the last
     * call and lies within the last 10 seconds. Example: newest 1,000,000 ms, previous 990,000,
     * now 1,005,000 gives 995,000 < 1,000,000, so it posts. An empty list yields 0, which equals
     * the initial cache, so nothing is sent.
     */
    private void demoCallingPostApi(List<Long> olderTimeList) {

        long youngTime = 0;

        for (long timeItem : olderTimeList) {
            if (timeItem > youngTime) {
                youngTime = timeItem;
            }
        }
        // Repeated polls that report the same newest order do not post again.
        if (cacheDemoTimestamp == youngTime) {
            return;
        }

        cacheDemoTimestamp = youngTime;

        if (System.currentTimeMillis() - (10 * 1000) < cacheDemoTimestamp) {
            demoPostApi();
        }

    }

    private long cacheDemoTimestamp = 0;

    /**
     * Cancels any in-flight demo request first, so at most one is tracked; the completion callback
     * clears the field.
     */
    private void demoPostApi() {
        CancelableTask api = demoPostApi;
        if (api != null) {
            api.cancel();
            demoPostApi = null;
        }
        demoPostApi = new DemoPostApi()
                .makeRequest((result, error) -> {
                    demoPostApi = null;
                });
    }

    private class DemoPostApiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any sender of this action string can trigger the demo post, independent of polling.
            if (ACTION_DEMO_POST_API.equals(intent.getAction())) {
                demoPostApi();
            }
        }
    }

    //历史已叫号缓存队列
    private final LinkedList<String> historyCalledList = new LinkedList<>();

    //加入已叫号缓存队列
    private void historyCalledCache(List<String> newHistoryCalledList) {

        //新数据达到16条时，直接用新数据重建缓存
        if (newHistoryCalledList.size() >= 16) {

            //清空历史已叫号缓存
            historyCalledList.clear();

            //历史已叫号缓存加入最新已叫号数据
            for (String number : newHistoryCalledList) {

                //当缓存已达上限，直接跳出
                if (historyCalledList.size() >= 16) {
                    // With 16 or more new numbers, the old cache is discarded and only the first
                    // 16 of the batch are kept in batch order.
                    break;
                }

                historyCalledList.add(number);
            }
        } else {

            //反转队列
            Collections.reverse(newHistoryCalledList);

            //逐个将新数据移到队首，缓存已达16条时先移除队尾
            for (String number : newHistoryCalledList) {

                //移除相同的对象
                historyCalledList.remove(number);

                //当缓存已达上限16，移除最后一个，最先加入的在最后一个位置上
                if (historyCalledList.size() >= 16) {
                    // Because the batch was reversed, pushing each number to the front leaves the
                    // batch in its original order at the head. For example, cache [A,B] with batch
                    // [C,D] becomes [C,D,A,B]. A number already cached is removed first, so it
                    // moves rather than duplicates.
                    historyCalledList.removeLast();
                }

                //添加第一个位置
                historyCalledList.addFirst(number);
            }
        }
    }


    private void parseOrderData(String data) {

        // The raw string is kept so parseWaitTimeData can rebuild the list when only the wait time
        // changes.
        cacheCallData = data;

        List<ThirdPartyCallOrder> orders = mGson.fromJson(data, new TypeToken<List<ThirdPartyCallOrder>>() {}.getType());

        MeiTuanSession.get().notifySuccess(786,"获取美团POS的叫号数据成功，当前号码个数：" + orders.size() + ",已更新到数据列表");

        List<CallData> callDataList = new ArrayList<>();

        //历史已叫号缓存队列临时数据
        List<String> occupiedTimeList = new ArrayList<>();
        List<Long> olderTimeList = new ArrayList<>();

        //对数据进行格式化定制
        for (ThirdPartyCallOrder order : orders) {

            CallData callData = new CallData();
            //订单当前状态，格式化转换
            callData.state = ThirdPartyCallOrderStatusEnum.getState(order.status);

            //过滤状态为3和2的订单，不显示
            if (TextUtils.equals(ThirdPartyCallOrderStatusEnum.getState(3), callData.state) ||
                    TextUtils.equals(ThirdPartyCallOrderStatusEnum.getState(2), callData.state)) {
                // Skipped orders also stay out of the history and demo lists below.
                continue;
            }

            //取餐号列表
            List<String> valuesList = new ArrayList<>();

            if (TextUtils.equals(ThirdPartyCallOrderStatusEnum.getState(1), callData.state)) {
                // Pickup numbers of state-1 orders feed the history cache.
                occupiedTimeList.add(order.pickupNo);
            }

            if (TextUtils.equals(ThirdPartyCallOrderStatusEnum.getState(0), callData.state)) {
                // Timestamps of state-0 orders feed demoCallingPostApi.
                olderTimeList.add(order.timeStamp);
            }

            valuesList.add(order.pickupNo);
            callData.values = valuesList;

            //订单单据来源，格式化转换
            callData.orderSubType = CallOrderSourceTypeEnum.getSourceChild(order.kdsSourceType);

            callData.timeStamp = order.timeStamp;
            callData.tradeNo = order.tradeNo;

            //默认正常显示方式
            callData.visitorStatus = "0";

            //判断弹幕的条件，如果是已呼状态并且时间戳大于缓存的时间戳
            if (TextUtils.equals(callData.state, ThirdPartyCallOrderStatusEnum.getState(1)) && callData.timeStamp > cacheTimestamp) {

                //设置弹幕状态为1314
                callData.visitorStatus = "1314";

                //弹幕条件触发后立即更新时间戳
                cacheTimestamp = callData.timeStamp;
            }

            // cacheTimestamp only rises, so an order is flagged at most once, and within one batch
            // list order matters. With a cache of 100, orders called at 150 then 120 flag only the
            // first, because the threshold becomes 150 before the second is checked.
            callDataList.add(callData);
        }

        //历史已叫号缓存添加
        historyCalledCache(occupiedTimeList);

        // When a wait-time change re-runs this method on the same data, the demo timestamp is
        // unchanged and no second post is sent; the history keeps the same order.
        demoCallingPostApi(olderTimeList);


        //排序
        Collections.sort(callDataList);

        //添加历史已叫号数据
        if (!historyCalledList.isEmpty()) {

            CallData callData = new CallData();

            // Listeners tell these extra entries apart by the marker strings in state.
            callData.state = "historyCalled";

            callData.values.addAll(historyCalledList);

            //添加到排序后的后面
            callDataList.add(callData);
        }

        // Present only after the first successful wait-time parse.
        if (cacheWaitData != null) {

            CallData callData = new CallData();

            callData.state = "timeInfo";

            callData.waitTimeData = cacheWaitData;

            callData.waitTimeBool = true;

            callDataList.add(callData);
        }

        String json = mGson.toJson(callDataList);

        try {
            JSONArray newJsonArray = new JSONArray(json);
            // Comparison is by serialized string, so an unchanged list sends neither listener
            // updates nor status 1536.
            if (isEqual(newJsonArray, cacheJsonArray)) {
                return;
            }
            notifyCallData(newJsonArray);
            // The cache is updated only after listeners are notified, and only for changed data.
            cacheJsonArray = newJsonArray;
            MeiTuanSession.get().notifySuccess(1536,"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private static JSONArray cacheJsonArray;
    private static long cacheTimestamp;
    private WaitTimeData cacheWaitData;

    private String cacheCallData;


    private void parseWaitTimeData(String data) {

        WaitTimeData waitTimeData = mGson.fromJson(data,WaitTimeData.class);

        if (waitTimeData.equals(cacheWaitData)) {
            return;
        }

        cacheWaitData = waitTimeData;

        if (!TextUtils.isEmpty(cacheCallData)) {
            parseOrderData(cacheCallData);
        }
    }

    /**
     * A null on either side counts as different, so the first built list is always delivered.
     */
    private boolean isEqual(JSONArray newJsonArray, JSONArray cacheJsonArray) {
        if (newJsonArray == null || cacheJsonArray == null) {
            return false;
        }
        String cacheStr = cacheJsonArray.toString();
        String newStr = newJsonArray.toString();
        return newStr.contentEquals(cacheStr);
    }

    private void notifyCallData(JSONArray jsonArray) {
        for (MeiTuanListener openApiListener : listenerList) {
            openApiListener.showCallData(jsonArray);
        }
    }

    private final String TAG = getClass().getSimpleName();
    /**
     * No duplicate check is made, so a listener added twice is called twice per update.
     */
    private final List<MeiTuanListener> listenerList = new ArrayList<>();

    public interface MeiTuanListener {
        void showCallData(JSONArray jsonArray);
        void onStatusMessage(int code, String msg);
    }

    public void addOpenAPIListener(MeiTuanListener openAPIListener) {
        if (openAPIListener == null) {
            return;
        }
        listenerList.add(openAPIListener);
    }

    /**
     * Both arguments are ignored, and onStartCall does nothing.
     */
    @Override
    protected void onAbsStart(String s, String s1) {
        onStartCall();
    }

    @Override
    protected void onAbsStop() {
        onStopCall();
    }

    public void onStartCall() {

    }

    /**
     * Clearing the request fields lets the guards in queryCall and queryWaitTime start fresh
     * later. cacheJsonArray and cacheWaitData are kept, so an identical first list after restart
     * is not re-sent.
     */
    public void onStopCall() {
        if (queryCallApi != null) {
            queryCallApi.cancel();
            queryCallApi = null;
        }

        if (queryWaitTimeApi != null) {
            queryWaitTimeApi.cancel();
            queryWaitTimeApi = null;
        }
        historyCalledList.clear();
    }

    @Override
    protected String getMsgType() {
        return "KDSThirdPartyCallOrder";
    }

    @Override
    protected void receiveMenuData(com.sankuai.ng.common.websocket.Message message) {

    }

    @Override
    protected void networkListener(boolean isConnected, String shopStatus, String sign) {

    }

    @Override
    protected void notifyStatus(int code, String msg) {
        for (MeiTuanListener openApiListener : listenerList) {
            openApiListener.onStatusMessage(code,msg);
        }
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {

            // Message 18 drives the wait-time poll; order polling enters through queryCallOrder.
            case 18:

                queryWaitTime();
                break;

            default:
                break;
        }
    }

    /**
     * A non-null value means a request is in flight and blocks a new one of the same kind.
     */
    private CancelableTask queryCallApi = null;
    private CancelableTask queryWaitTimeApi = null;

    @Override
    protected void queryCallOrder() {
        queryCall();
    }

    private final String ACTION_DEMO_POST_API = "com.dorsazo.demoPostApi";

    private CancelableTask demoPostApi = null;

    private void queryCall() {
        // Polling needs both tokens and the properties builder, and skips if a request is already
        // running.
        if (TextUtils.isEmpty(mGroupToken) || propertiesBuilder == null || queryCallApi != null || mPosToken == null) {
            return;
        }
        queryCallApi = new MeiTuanQueryCallApi(propertiesBuilder,mPosToken)
                .makeRequest((String response, NetCoreException error) -> {
                    // The field is cleared before rescheduling, so the next poll passes the guard.
                    // The 2-second reschedule happens on success, error and empty replies alike,
                    // and NO_RETRY leaves recovery to this loop.
                    queryCallApi = null;
                    sendQueryOrder(2000L);
                    if (error != null) {
                        // Falls back to the exception's own message field when getMessage() is
                        // null.
                        String message = error.getMessage() == null ? error.message : error.getMessage();
                        Logger.error(TAG,"queryCallOrder ~ error : " + message);
                        MeiTuanSession.get().notifyError(786,"获取叫号数据接口报错，接口异常~ 错误码：" + error.code + ",错误信息：" + message);
                    } else if (!TextUtils.isEmpty(response)) {
                        parseOrderData(response);
                    } else {
                        MeiTuanSession.get().notifySuccess(786,"获取美团POS的叫号数据成功，但接口数据返回为空，请检查美团POS应用是否存在叫号数据，如果存在则重启POS设备或者报美团方检查");
                    }
                }, App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    private void queryWaitTime() {
        if (TextUtils.isEmpty(mGroupToken) || propertiesBuilder == null || queryWaitTimeApi != null || mPosToken == null) {
            return;
        }

        queryWaitTimeApi = new MeiTuanQueryTimeApi(propertiesBuilder,mPosToken)
                .makeRequest((String response, NetCoreException error) -> {
                    queryWaitTimeApi = null;
                    // Wait-time data is re-polled every 8 seconds, whatever the outcome.
                    sendQueryWaitData(8000L);
                    if (error != null) {
                        String message = error.getMessage() == null ? error.message : error.getMessage();
                        Logger.error(TAG,"queryWaitTime ~ error : " + message);
                        MeiTuanSession.get().notifyError(787,"获取[订单等待时长接口]报错，接口异常~ 错误码：" + error.code + ",错误信息：" + message);
                    } else {
                        // Success is reported even when the response is empty; only non-empty data
                        // is parsed.
                        MeiTuanSession.get().notifySuccess(787,"获取[订单等待时长接口]接口成功,已更新到数据列表");
                        if (!TextUtils.isEmpty(response)) {
                            parseWaitTimeData(response);
                        }
                    }
                }, App.getApiTask(), ApiRequest.getNO_RETRY());
    }

    public void removeOpenAPIListener(MeiTuanListener openAPIListener) {
        if (openAPIListener == null) {
            return;
        }
        // Removes one occurrence, so a listener added twice still receives updates once.
        listenerList.remove(openAPIListener);
    }
}
