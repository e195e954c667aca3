/*
 * Fetches one page of a shop's base dishes and collects their dish ids into the BaseDish it was
 * given. The caller sets pageIndex, pageSize, shop id and token on the BaseDish. This request
 * appends each dishId found in dataList to dish.dishIds, sets nextBool from the reported total,
 * and returns the same object. The category, dish type and dish id filters are sent empty, and the
 * URL is signed with KeRuYunRequestSigner2 over the body text.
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

public class PageQueryBaseDishApi extends ApiRequest {

    private BaseDish dish;

    public PageQueryBaseDishApi(BaseDish bean) {
        super("KRYPageQueryBaseDishApi_method");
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
            // The filter arrays are always empty; only the paging fields vary from call to call.
            json.put("categoryIds", new JSONArray());
            json.put("dishTypes", new JSONArray());
            json.put("dishIds", new JSONArray());
            json.put("pageIndex", dish.pageIndex);
            json.put("pageSize", dish.pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    protected BaseDish requestApi(NetCore netCore) throws IOException, JSONException {
        String url = KeRuYunRequestSigner2.buildBodySignedUrl(dish.mShopId, dish.mToken, buildJson());
        url = "https://openapi.keruyun.com/open/standard/dish/shop/pageQueryBaseDish" + url;
        Log.d("KRYPageQueryBaseDishApi", "requestApi() [KRYPageQueryBaseDishApi] = " + url);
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
            return null;
        }
        String bodyText = respBody.string();
        JSONObject rslt = new JSONObject(bodyText);

        int code = rslt.optInt("code");
        JSONObject result = null;
        if (code == 0) {
            result = rslt.optJSONObject("result");
            if (result == null) {
                throw new NetCoreException(4, httpResp.code(), bodyText);
            }
        } else {
            throw new NetCoreException(4, httpResp.code(), bodyText);
        }
        JSONObject value = result.optJSONObject("value");
        // total defaults to 0 when absent, which skips the loop. The loop also stops if dataList
        // is missing.
        int total = value.optInt("total", 0);
        if (total > 0) {
            JSONArray dataArray = value.optJSONArray("dataList");
            for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
                JSONObject dishObj = dataArray.getJSONObject(i);
                String dishId = dishObj.optString("dishId");
                // dishId is read with optString, so an entry without it adds an empty string.
                dish.dishIds.add(dishId);
            }
        }
        // Compares the server's total with pageSize, not the number of entries read. With pageSize
        // 50, total 120 gives true and total 30 gives false, whatever page index was requested.
        dish.nextBool = total >= dish.pageSize ? true : false;

        return dish;
    }
}
