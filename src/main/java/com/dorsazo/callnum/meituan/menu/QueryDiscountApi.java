/*
 * Fetches the organization's promotion campaigns from the Meituan open API and turns them into a
 * map from SKU id to a price multiplier. requestApi builds the biz JSON with getBiz, passes it
 * with the token to MeiTuanUtils.getBodyParams, and posts the returned fields as a form. It then
 * checks the HTTP status, the body and the business code in turn, and hands the data object to
 * parseDiscountMap. Only campaigns with status 1 contribute entries. Transport and response
 * failures surface as NetCoreException, and malformed JSON surfaces as JSONException.
 */
package com.dorsazo.callnum.meituan.menu;

import okhttp3.ResponseBody;

import app.util.Logger;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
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

public class QueryDiscountApi extends ApiRequest {

    private final String URL = "https://api-open-cater.meituan.com/rms/pos/api/v2/poi/promotions/campaigns/query";
    private final String tokenV2;
    private final long orgId;


    public QueryDiscountApi(String tokenV2, long orgId) {
        super("QueryDiscountApi_method");
        this.tokenV2 = tokenV2;
        this.orgId = orgId;
    }


    /**
     * Serializes the fixed bizLine 600 and the given orgId into the biz string. If put fails, the
     * partly filled object is still returned as text.
     */
    private String getBiz(long orgId) {
        JSONObject params = new JSONObject();
        try {
            params.put("bizLine", 600);
            params.put("orgId", orgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 解析discount数据
     */
    private HashMap<Long, Double> parseDiscountMap(JSONObject dataObj) throws JSONException {
        HashMap<Long, Double> discountMap = new HashMap<>();

        // A missing campaignList yields an empty map rather than an error. An entry that is not an
        // object makes getJSONObject throw JSONException to the caller.
        JSONArray campaignList = dataObj.optJSONArray("campaignList");
        if (campaignList != null) {
            for (int i = 0; i < campaignList.length(); i++) {
                JSONObject campaign = campaignList.getJSONObject(i);
                // Campaigns without a status default to 0 and are skipped.
                int status = campaign.optInt("status", 0);
                JSONArray goodsSkuList = campaign.optJSONArray("goodsSkuList");

                // Process campaigns with status = 1
                if (status == 1 && goodsSkuList != null && goodsSkuList.length() > 0) {
                    Logger.warn("DiscountData", "Processing campaign with status 1: " + campaign.optString("title"));

                    for (int j = 0; j < goodsSkuList.length(); j++) {
                        JSONObject sku = goodsSkuList.getJSONObject(j);
                        long skuId = sku.optLong("id");
                        // A SKU without discountRate counts as 100, meaning no discount. Rates are
                        // percentages, so 85 becomes 0.85. Rates of 0, negative rates and rates
                        // above 100 are dropped, and so are SKUs whose id is missing, because
                        // optLong gives 0.
                        int discountRate = sku.optInt("discountRate", 100);

                        if (skuId > 0 && discountRate > 0 && discountRate <= 100) {
                            // If several active campaigns list the same SKU, the one that appears
                            // last in campaignList wins.
                            discountMap.put(skuId, discountRate / 100.0);
                        }
                    }
                }
            }
        }
        Logger.warn("DiscountData", "Processing discountMap" + discountMap );
        return discountMap;
    }

    @Override
    protected HashMap<Long, Double> requestApi(NetCore netCore) throws NetCoreException, JSONException {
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
            // execute() blocks the calling thread. Any status other than 200 is reported with that
            // status code, and IOExceptions are converted by NetCore.mapIoException.
            response = httpClient.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException ex) {
            throw NetCore.mapIoException(ex);
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new NetCoreException(4, response.code(), "[QueryDiscountApi] response.body() is null!");
        }

        String responseString;
        try {
            responseString = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        if (TextUtils.isEmpty(responseString)) {
            throw new NetCoreException(4, response.code(), "[QueryDiscountApi] responseBody.string() is null!");
        }

        // A body that is not JSON makes this constructor throw JSONException, which requestApi
        // passes on.
        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.optString("code");
        // Only the business code OP_SUCCESS counts as success. The whole body goes into the
        // exception for diagnosis.
        if (!TextUtils.equals(code, "OP_SUCCESS")) {
            throw new NetCoreException(4, response.code(), responseString);
        }
        JSONObject data = jsonObject.optJSONObject("data");
        // Unlike the other query classes here, a missing data object is treated as no discounts
        // and yields an empty map instead of an exception.
        if (data == null) {
            return new HashMap<>();
        }
        return parseDiscountMap(data);
    }
}
