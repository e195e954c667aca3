/*
 * Loads detailed dish data for one batch of dish ids, appends it to the menuList of the BaseDish
 * it was given, and returns that same object. The BaseDish carries the shop id, token and batchIds
 * in and menuList out, so the caller works with one mutable object for the whole exchange. The
 * request is signed with KeRuYunRequestSigner2 over the JSON body and posted to the standard
 * detail endpoint. The response is checked for HTTP 200 and a zero code, and the result value
 * string is handed to MenuJsonParser.parseStockDishes.
 */
package com.dorsazo.callnum.keruyun.menu;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.keruyun.menu.bean.BaseDish;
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

public class ListQueryDetailDishApi extends ApiRequest {

    private final String apiName = "KRYQueryDetailDishApi";
    private final BaseDish dish;

    public ListQueryDetailDishApi(BaseDish bean) {
        super("KRYListQueryDetailDishApi_method");
        this.dish = bean;
    }

    /**
     * @return Request body
     */
    private RequestBody getBody() {
        return RequestBody.create(MediaType.parse("application/json"), buildJson());
    }

    private String buildJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray dishIds = new JSONArray();
            // Every id in batchIds is copied in order. An empty batch sends an empty dishIds
            // array.
            for (String id : dish.batchIds) {
                dishIds.put(id);
            }
            json.put("dishIds", dishIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    protected BaseDish requestApi(NetCore netCore) throws IOException, JSONException {
        String url = KeRuYunRequestSigner2.buildBodySignedUrl(dish.mShopId, dish.mToken, buildJson());
        url = "https://openapi.keruyun.com/open/standard/dish/shop/listQueryDetailDish" + url;
        Log.d(apiName, "requestApi() [KRYListQueryDetailDishApi] = " + url);
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        Request httpReq = new Request.Builder().url(url).post(getBody()).build();
        Response httpResp = null;
        try {
            httpResp = httpClient.newCall(httpReq).execute();
            int respCode = httpResp.code();
            if (respCode != 200) {
                throw new NetCoreException(4, httpResp.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody respBody = httpResp.body();
        if (respBody == null) {
            // A null body returns null, unlike the error paths, which throw, so callers must check
            // the returned dish.
            return null;
        }
        String bodyText = respBody.string();
        JSONObject rslt = new JSONObject(bodyText);

        int code = rslt.optInt("code");
        String value = null;
        if (code == 0) {
            JSONObject result = rslt.optJSONObject("result");
            // A zero code without a result object still counts as a failure, and the exception
            // carries the raw body.
            if (result == null) {
                throw new NetCoreException(4, httpResp.code(), bodyText);
            }
            value = result.optString("value");
        } else {
            throw new NetCoreException(4, httpResp.code(), bodyText);
        }

        try {
            // Parse failures are printed and swallowed, so the dish is still returned with
            // menuList untouched for this batch. addAll appends, so entries from earlier calls
            // stay in the list.
            dish.menuList.addAll(MenuJsonParser.getInstance().parseStockDishes(value));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dish;
    }
}
