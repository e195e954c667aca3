/*
 * Fetches sold-out dishes by posting an empty form to the sold-out endpoint and builds a HashMap
 * from unitKey to either the sold-out reason or the dish name. Entries with the new-item-pending
 * reason are always kept with that reason. Other entries are kept only when their quantity
 * truncates to zero or below. No JSON code is checked, and a missing body, data or records gives
 * an empty map.
 */
package com.dorsazo.callnum.pelvatix.core;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取售罄商品
 */
public class SoldOutApi extends ApiRequest {
    private String baseUrl;
    public SoldOutApi(String baseUrl){
        super("Hll_sold_out_api");
        this.baseUrl = baseUrl;
    }

    @Override
    protected HashMap requestApi(NetCore netCore) throws NetCoreException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String url = baseUrl + "/saas/openapi/getsoldoutfoodlst";
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "");
        Request request = new Request.Builder()
                .url(url)
                .post(body).header("Content-Type", "application/x-www-form-urlencoded")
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
        HashMap soldOutMap = new HashMap();
        if (body2 == null) {
            return soldOutMap;
        }

        String soldOutJson;
        try {
            soldOutJson = body2.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        try {


            JSONObject soldOutObj = new JSONObject(soldOutJson);
            // The response code is not inspected; success is judged only by whether data.records
            // exists.
            JSONObject data = soldOutObj.optJSONObject("data");
            if (data == null) {
                return soldOutMap;
            }
            JSONArray j = data.optJSONArray("records");
            if(j==null || j.length()==0){
                return soldOutMap;
            }
            for (int i = 0; i < j.length(); i++) {
                JSONObject k = j.getJSONObject(i);
                String unitKey = k.optString("unitKey");
                String foodName = k.optString("foodName");
                String soldOutReason = k.optString("soldOutReason");
                // This reason is stored as the value whatever qty says, so a new dish with stock
                // still counts.
                if ("新品待售".equals(soldOutReason)) {
                    soldOutMap.put(unitKey, soldOutReason);
                    continue;
                }
                // The cast truncates toward zero: qty 0.5 becomes 0 and counts as sold out, and a
                // missing qty reads as NaN, which casts to 0 and counts too.
                int qty = (int) k.optDouble("qty");
                if (qty <= 0) {
                    // A duplicate unitKey overwrites the earlier value.
                    soldOutMap.put(unitKey, foodName);
                }
            }
            Log.e("HLLSoldOutApi", "requestApi() soldOutMap  = " + soldOutMap.toString());

        } catch (JSONException e) {
            // A JSONException midway is printed, and the map built so far is still returned.
            e.printStackTrace();
        }
        return soldOutMap;

    }

}
