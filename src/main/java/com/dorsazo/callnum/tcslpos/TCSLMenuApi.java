/*
 * Fetches a shop's menu over HTTP with the shared OkHttpClient and converts it into MenuData JSON.
 * requestApi posts a JSON body built from the TCSLBean, reports any failed response as a
 * NetCoreException with code 4, and hands the response's "data" string to TCSLMenuParser.
 */
package com.dorsazo.callnum.tcslpos;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.tcslpos.bean.TCSLBean;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public class TCSLMenuApi extends ApiRequest {
    private final String tag = getClass().getSimpleName();
    private final int apiType;
    private final TCSLBean tcslBean  ;

    public TCSLMenuApi(TCSLBean tcslBean) {
        super("TCSLMenuApi_method");
        apiType = 1;
        this.tcslBean = tcslBean;
    }

    /**
     * Maps shopId, groupId and systype to the body keys shopId, centerId and accessKey; a
     * JSONException is swallowed, so the body is sent with whatever keys were added.
     */
    private String getBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shopId", tcslBean.shopId);
            jsonObject.put("centerId", tcslBean.groupId);
            jsonObject.put("accessKey", tcslBean.systype);
        } catch (JSONException ignored) {
        }
        return jsonObject.toString();
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException, JSONException {
        // 获取内部的 OkHttpClient 对象
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();

        StringBuffer sign = new StringBuffer();

        Logger.debug(tag, "requestApi() sign = " + sign);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), getBody());
        Request request = new Request.Builder()
                .url("https://cysms.wuuxiang.com/api/shopTop/getItemInfo")
                .addHeader("Content-Type", "application/json")
                .addHeader("shop-id", tcslBean.shopId)
                .addHeader("center-id", tcslBean.groupId)
                .post(requestBody)
                .build();

        Response response;
        try {
            response = httpClient.newCall(request).execute();
            // Any status other than 200 fails with code 4 and the HTTP status before the body is
            // read.
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            // Network I/O errors are translated by NetCore.mapIoException into the exception
            // thrown here.
            throw NetCore.mapIoException(e);
        }

        ResponseBody responseBody = response.body();

        if (null == responseBody) {
            throw new NetCoreException(4, response.code(),
                    "[天财商龙(吾享)接口请求报错]->" + "接口报错，响应为空!");
        }
        String body;
        try {
            body = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        // An empty body is reported like a missing one, with the same code 4 and the status.
        if (TextUtils.isEmpty(body)) {
            throw new NetCoreException(4, response.code(),
                    "[天财商龙(吾享)接口请求报错]->" + "返回数据为空!");
        }

        // A body that is not JSON throws JSONException out of requestApi; only code "0" counts as
        // success, and otherwise the server's msg is carried in the exception.
        JSONObject jsonObject = new JSONObject(body);
        String code = jsonObject.optString("code");
        if (!"0".equals(code)) {
            String msg = jsonObject.optString("msg");
            throw new NetCoreException(4, response.code(),
                    "[天财商龙(吾享)接口请求报错]->" + msg);
        }

        String data = jsonObject.optString("data");
        Log.e(tag, "requestApi: " + data);

        // A missing data key becomes an empty string, which is passed to the parser as is.
        return TCSLMenuParser.getInstance().parseAndroidRequest(data);
    }
}
