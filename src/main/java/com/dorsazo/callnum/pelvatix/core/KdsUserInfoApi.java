/*
 * Polls the kitchen display endpoint and merges its called and unCook lists into one JSONArray:
 * called entries first as "ready", then waiting entries as "wait". Each entry holds the visitor
 * code in a one-element values array, the table name reduced to digits, channel, order subtype,
 * call time and visitor status. The first called entry is compared with the static
 * AppState.lastCalledTimestamp, so a newer call is flagged once and the shared time moves forward.
 * A missing body, missing data or non-"000" code returns null.
 */
package com.dorsazo.callnum.pelvatix.core;

import okhttp3.ResponseBody;
import state.AppState;

import android.text.TextUtils;

import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询制作中和已出品
 */
public class KdsUserInfoApi extends ApiRequest {
    /**
     * Written as visitorStatus on the first called entry when its call time is newer than the
     * recorded one, in place of the server's status.
     */
    private final String marker = "1314";
    /**
     * While null, the raw response body is not logged.
     */
    private String logData = null;
    private final String baseUrl;

    public KdsUserInfoApi(String baseUrl) {
        super("HLLNewApi");
        this.baseUrl = baseUrl;
    }

    // 提取整型的 code
    private int getCode(String code) {
        Matcher matcher = Pattern.compile("[^0-9]").matcher(code);
        String result = matcher.replaceAll("").trim();
        if(TextUtils.isEmpty(result)) return 0;
        return Integer.parseInt(result);
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String url = baseUrl + "/saas/kds/getKDSUserInfo/v2";
        // The form carries only a fixed traceID field.
        FormBody formBody = new
                FormBody
                .Builder()
                .add("traceID", "002")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body2 = response.body();
        if (body2 == null) {
            // A missing body returns null, not an empty array, so callers must handle null.
            return null;
        }
        String data;
        try {
            data = body2.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        if (logData != null) {
            Logger.error("HLLNewApi", "requestApi() data = " + data);
        }
        try {
            JSONObject obj = new JSONObject(data);
            // A non-"000" code also returns null instead of throwing, so the caller cannot tell it
            // apart from a missing body.
            if (obj.optString("code").equals("000")) {
                JSONObject jsonData = obj.optJSONObject("data");
                if (jsonData == null) {
                    return null;
                }
                JSONArray unCook = jsonData.optJSONArray("unCook");
                JSONArray called = jsonData.optJSONArray("called");
                JSONArray resultJSONArray = new JSONArray();
                // Visitor codes already listed as called, used below to keep the same visitor out
                // of the waiting entries.
                List<String> calledStr = new ArrayList<>();
                if (called != null && called.length() > 0) {
                    for (int i = 0; called.length() > i; i++) {
                        JSONObject item = new JSONObject();
                        JSONArray nums = new JSONArray();
                        item.put("state", "ready");
                        String str = called.getJSONObject(i).optString("visitorCode");
                        calledStr.add(str);
                        String tableName = called.getJSONObject(i).optString("tableName");
                        String channelKey = called.getJSONObject(i).optString("channelKey");
                        item.put("tableName", getCode(tableName));
                        item.put("channelKey", channelKey);
                        long calledTimestamp = called.getJSONObject(i).optLong("calledTimestamp",0);
                        item.put("calledTimestamp", calledTimestamp);
                        nums.put(str);
                        item.putOpt("values",nums);
                        item.putOpt("orderSubType",called.getJSONObject(i).optString("orderSubType"));
                        //第一位和上次记录的时间做比较，比上次晚则标记并更新记录
                        long lastCalledTimestamp;
                        // Only the first called entry is checked. With lastCalledTimestamp 1000
                        // and a first entry at 2000, the entry gets the marker and the shared
                        // value becomes 2000; the next poll at 2000 keeps the server status. A
                        // zero or older time never marks.
                        if(i == 0 && calledTimestamp!= 0 && (lastCalledTimestamp = AppState.lastCalledTimestamp) != calledTimestamp && lastCalledTimestamp < calledTimestamp){
                            item.putOpt("visitorStatus",marker);
                            AppState.lastCalledTimestamp = calledTimestamp;
                        }else {
                            item.putOpt("visitorStatus",called.getJSONObject(i).optString("visitorStatus"));
                        }
                        resultJSONArray.put(item);
                    }
                }
                if (unCook != null && unCook.length() > 0) {
                    for (int i = 0; unCook.length() > i; i++) {
                        JSONObject item = new JSONObject();
                        JSONArray nums = new JSONArray();
                        item.put("state", "wait");
                        String str = unCook.getJSONObject(i).optString("visitorCode");
                        // A visitor present in both lists appears only once, as ready.
                        if (!calledStr.contains(str)) {
                            String tableName = unCook.getJSONObject(i).optString("tableName");
                            String channelKey = unCook.getJSONObject(i).optString("channelKey");
                            item.put("tableName", getCode(tableName));
                            item.put("channelKey", channelKey);
                            long calledTimestamp = unCook.getJSONObject(i).optLong("calledTimestamp",0);
                            item.put("calledTimestamp", calledTimestamp);
                            nums.put(str);
                            item.putOpt("values",nums);
                            item.putOpt("orderSubType",unCook.getJSONObject(i).optString("orderSubType"));
                            item.putOpt("visitorStatus",unCook.getJSONObject(i).optString("visitorStatus"));
                            resultJSONArray.put(item);
                        }
                    }
                }else {
                    // With no waiting entries the array holds only the called entries, possibly
                    // none.
                    return resultJSONArray;
                }
                return resultJSONArray;
            } else {
                return null;
            }
        } catch (JSONException e) {
            String msg = e.getMessage();
            // Parse failures, including a JSONException from put, become NetCoreException with
            // codes 6 and 8, the message (empty when null), the cause and the raw body.
            throw new NetCoreException(6, 8,
                    msg == null ? "" : msg, e, data);
        }
    }


}
