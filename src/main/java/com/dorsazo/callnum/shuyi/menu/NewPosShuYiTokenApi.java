/*
 * Obtains a token by posting fixed login credentials to the given URL. The production account is
 * sent unless the URL contains "uat". The reply must be HTTP 200 with a non-empty body and a
 * status of "1". Its data field is read as text, mapped onto ShuYiTokenData with Gson and stamped
 * with the local time in seconds. The stamped object is serialized back to a JSON string and
 * returned. Failures throw NetCoreException with code 4 and the HTTP status.
 */
package com.dorsazo.callnum.shuyi.menu;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.hukupos.bean.ShuYiTokenData;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPosShuYiTokenApi extends ApiRequest {
    private final String url;

    public NewPosShuYiTokenApi(String url) {
        super("NewPosShuYiTokenApi_method");
        this.url = url;
    }

    /**
     * Body for the production account. The catch returns the partly built object.
     */
    private String getBodyStr() {
        JSONObject jb = new JSONObject();
        try {
            jb.put("instanceId", "YOUR_INSTANCE_ID");
            jb.put("tenantId", "YOUR_TENANT_ID");
            jb.put("username", "syitemprod");
            jb.put("password", "YOUR_PROD_PASSWORD");
        } catch (JSONException e) {
            return jb.toString();
        }
        return jb.toString();
    }

    /**
     * Same four keys as the production body, but with the other account's values.
     */
    private String getUatBodyStr() {
        JSONObject jb = new JSONObject();
        try {
            jb.put("instanceId", "YOUR_INSTANCE_ID");
            jb.put("tenantId", "YOUR_TENANT_ID");
            jb.put("username", "syitemuat");
            jb.put("password", "YOUR_UAT_PASSWORD");
        } catch (JSONException e) {
            return jb.toString();
        }
        return jb.toString();
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException {
        OkHttpClient okHttpClient = CallNumManager.getInstance().getHttpClient();
        // The production body is always built first and then replaced when needed. contains is
        // case-sensitive, so "UAT" in upper case keeps the production account.
        String bodyStr = getBodyStr();
        // UAT endpoints use the test account
        if (this.url.contains("uat")) {
            bodyStr = getUatBodyStr();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyStr);
        // No Authorization header is sent here, because the credentials travel in the body.
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        ResponseBody responseBody = response.body();
        String result;
        if (responseBody != null) {
            try {
                result = responseBody.string();
            } catch (IOException e) {
                throw NetCore.mapIoException(e);
            }
            if (TextUtils.isEmpty(result)) {
                throw new NetCoreException(4, response.code(), "[接口请求报错]->返回数据为空!");
            }
        } else {
            throw new NetCoreException(4, response.code(), "[接口请求报错]->接口报错，响应为空!");
        }
        JSONObject jsonObject = new JSONObject(result);
        // A missing status defaults to "0" and counts as failure. A numeric 1 in the JSON is read
        // by optString as "1" and passes.
        String resultMsg = jsonObject.optString("status", "0");
        if (!TextUtils.equals(resultMsg, "1")) {
            // On failure the message comes from resultMsg, not from an error field.
            String error = jsonObject.optString("resultMsg");
            throw new NetCoreException(4, response.code(), "[接口请求报错]->" + error);
        }
        // If data is a JSON object, optString returns its JSON text, which Gson can then parse.
        String data = jsonObject.optString("data", "");
        if (TextUtils.isEmpty(data)) {
            throw new NetCoreException(4, response.code(), "[接口请求报错]-> 返回数据格式错误: data=" + result);
        }
        Gson gson = new Gson();
        ShuYiTokenData shuYiTokenData = gson.fromJson(data, ShuYiTokenData.class);
        // Overwrites any timestamp sent by the server. For example, 12345 ms becomes 12 seconds.
        shuYiTokenData.timestamp = System.currentTimeMillis() / 1000L;
        // The returned string holds the token fields plus the local fetch time.
        return gson.toJson(shuYiTokenData);
    }
}
