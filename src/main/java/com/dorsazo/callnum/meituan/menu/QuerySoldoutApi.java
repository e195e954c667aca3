/*
 * Queries stock levels for an organization from the Meituan open API and returns them as a map
 * from id to stock amount. Whether menuApiResult carries a non-null attrIds list decides two
 * things together. If it does, getBiz sends those attribute ids as a filter and requestApi keys
 * the result by attrId. Otherwise no filter is sent and results are keyed by skuId. The request
 * and response checks follow the same sequence as the other query classes, except that data here
 * is a JSON array.
 */
package com.dorsazo.callnum.meituan.menu;

import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.meituan.bean.MenuApiResult;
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

public class QuerySoldoutApi extends ApiRequest {

    private final String URL = "https://api-open-cater.meituan.com/rms/solution/api/v1/poi/item/stockquery";
    private String tokenV2;
    private int orgId;
    /**
     * May be null. It is only read for its attrIds and is never changed.
     */
    private MenuApiResult menuApiResult;



    public QuerySoldoutApi(String tokenV2, int orgId, MenuApiResult menuApiResult) {
        super("QueryMeiTuanSoldoutApi_method");
        this.tokenV2 = tokenV2;
        this.orgId = orgId;
        this.menuApiResult = menuApiResult;
    }


    private String getBiz(int orgId) {
        JSONObject params = new JSONObject();
        try {
            params.put("orgId", orgId);
            // Both null checks must pass for attrIds to be sent. An empty list still sends an
            // empty attrIds array.
            if (null != menuApiResult && null != menuApiResult.attrIds) {
                JSONArray skuIdsArray = new JSONArray();
                for (String attrIds : menuApiResult.attrIds) {
                    skuIdsArray.put(attrIds);
                }
                params.put("attrIds", skuIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 查询库存，按 attrId（有 attrIds 时）或 skuId 返回库存量
     */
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
            // This is a blocking call. A non-200 status throws with the status code, and
            // IOExceptions are mapped by NetCore.mapIoException.
            response = httpClient.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException ex) {
            throw NetCore.mapIoException(ex);
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new NetCoreException(4, response.code(), "[QuerySoldoutApi] response.body() is null!");
        }

        String responseString;
        try {
            responseString = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        if (TextUtils.isEmpty(responseString)) {
            throw new NetCoreException(4, response.code(), "[QuerySoldoutApi]responseBody.string() is null!");
        }

        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.optString("code");
        if (!TextUtils.equals(code, "OP_SUCCESS")) {
            throw new NetCoreException(4, response.code(), responseString);
        }
        // Here data must be an array of stock records. An object or a missing value is an error.
        JSONArray data = jsonObject.optJSONArray("data");
        if (data == null) {
            throw new NetCoreException(4, response.code(), "[QuerySoldoutApi] MeiTuanOpenAPI is ERROR body = " + responseString);
        }
        HashMap<Long, Double> soldoutHashMap = new HashMap<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject jsonObject1 = data.getJSONObject(i);
            // A missing skuId or attrId reads as 0, and a missing or non-numeric stock reads as
            // NaN, so such entries still land in the map.
            long skuId = jsonObject1.optLong("skuId");
            Double stock = jsonObject1.optDouble("stock");
            long attrId = jsonObject1.optLong("attrId");
            // This repeats the check in getBiz, so the key type matches what was requested. For
            // example, with attrIds sent, a record with attrId 12 and stock 3.0 is stored as 12
            // mapping to 3.0. When keys repeat, the last record wins.
            if (null != menuApiResult && null != menuApiResult.attrIds) {
                soldoutHashMap.put(attrId, stock);
            } else {
                soldoutHashMap.put(skuId, stock);
            }
        }
        return soldoutHashMap;
    }
}
