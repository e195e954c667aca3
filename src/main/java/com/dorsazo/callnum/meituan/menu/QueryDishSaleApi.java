/*
 * Requests month-to-date dish sales for one organization from the Meituan open API and returns the
 * raw items array without further parsing. getBiz fixes the date window and the paging.
 * MeiTuanUtils.getBodyParams turns the token and biz JSON into the form fields. requestApi posts
 * them and validates the HTTP status, the body, the business code and the presence of data.items
 * before returning.
 */
package com.dorsazo.callnum.meituan.menu;

import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.meituan.TimestampUtils;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryDishSaleApi extends ApiRequest {

    private final String URL = "https://api-open-cater.meituan.com/rms/data/api/v1/poi/dish_sale/query";
    private String tokenV2;
    private int orgId;


    public QueryDishSaleApi(String tokenV2, int orgId) {
        super("QueryMeiTuanDishSaleApi_method");
        this.tokenV2 = tokenV2;
        this.orgId = orgId;
    }


    /**
     * The window runs from TimestampUtils.getStartOfMonthTimestamp() to the current timestamp, so
     * a call on any day covers the month so far. Only page 1 with at most 300 rows is requested;
     * later pages are never fetched by this class.
     */
    private String getBiz(int orgId) {
        JSONObject params = new JSONObject();
        try {
            params.put("orgId", orgId);
            params.put("startDate", TimestampUtils.getStartOfMonthTimestamp());
            params.put("endDate", TimestampUtils.getCurrentTimestamp());
            /**
             * 分页参数，数据分页页码
             */
            params.put("pageNo", 1);
            /**
             * 分页参数，数据分页单页限制数目
             */
            params.put("pageSize", 300);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 查询本月至今的菜品销售数据
     *
     */
    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException, JSONException {
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        HashMap<String, String> params = MeiTuanUtils.getBodyParams(tokenV2, getBiz(orgId));
        FormBody body = new FormBody.Builder()
                .add("appAuthToken", params.get("appAuthToken"))
                .add("charset", params.get("charset"))
                .add("timestamp", params.get("timestamp"))
                .add("version", params.get("version"))
                .add("developerId", params.get("developerId"))
                .add("businessId", params.get("businessId"))
                .add("sign", params.get("sign"))
                .add("biz", params.get("biz"))
                .build();

        Request request = new Request.Builder().url(URL)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();
        Response response;
        try {
            // The call runs synchronously. A non-200 status throws with that code before the body
            // is touched, and IOExceptions are converted by NetCore.mapIoException.
            response = httpClient.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException ex) {
            throw NetCore.mapIoException(ex);
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new NetCoreException(4, response.code(), "[QueryDishSaleApi] response.body() is null!");
        }

        String responseString;
        try {
            // string() reads the whole body into memory. A read failure is mapped the same way as
            // a network failure.
            responseString = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        if (TextUtils.isEmpty(responseString)) {
            throw new NetCoreException(4, response.code(), "[QueryDishSaleApi]responseBody.string() is null!");
        }

        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.optString("code");
        if (!TextUtils.equals(code, "OP_SUCCESS")) {
            // Unlike the sibling queries, only the business code goes into this message, not the
            // full body.
            throw new NetCoreException(4, response.code(), "[QueryDishSaleApi] code = " + code);
        }
        JSONObject data = jsonObject.optJSONObject("data");
        // A missing data object and a missing items array both end in the exception below, which
        // carries the full body. An empty items array is returned as is.
        JSONArray goodsList = data == null ? null : data.optJSONArray("items");
        if (goodsList == null) {
            throw new NetCoreException(4, response.code(), "[QueryDishSaleApi] MeiTuanOpenAPI is ERROR body = " + responseString);
        }
        return goodsList;
    }
}
