/*
 * Posts a shop id and a caller-supplied array of dish ids to the dish-menu-by-ids endpoint and
 * returns the parsed menu array. buildJson produces the request JSON. It is called once to compute
 * the signed URL and again through getBody for the POST, both times from the same final fields. A
 * non-200 status, an I/O failure or a non-zero code field ends in NetCoreException; otherwise the
 * result string is handed to MenuJsonParser.
 */
package com.dorsazo.callnum.keruyun.menu;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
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

public class DishMenuByIdsApi extends ApiRequest {

    private final String apiName = "KRYDishMenuByIdsApi";
    private final long    shopId;
    private final String  token;
    private final JSONArray dishIds;

    public DishMenuByIdsApi(long shopId, String token, JSONArray dishIds) {
        super("KRYDishMenuByIdsApi_method");
        this.shopId = shopId;
        this.token = token;
        this.dishIds = dishIds;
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
            json.put("shopIdenty", shopId);
            json.put("ids", dishIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws IOException, JSONException {
        String url = KeRuYunRequestSigner.buildBodySignedUrl(shopId, token, buildJson());
        url = "https://openapi.keruyun.com/open/v1/cater/dish/dishMenuByIds" + url;
        Logger.warn(apiName, "requestApi() [KRYDishMenuByIdsApi] = " + url);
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
        // A missing body yields an empty array rather than null.
        if (respBody == null) {
            return new JSONArray();
        }
        String bodyText = respBody.string();
        JSONObject rslt = new JSONObject(bodyText);

        // optInt returns 0 when code is absent, so a body with no code field is treated as
        // success.
        int code = rslt.optInt("code");
        String result = null;
        if (code == 0) {
            // optString gives an empty string when result is missing, and that empty string is
            // what the parser then receives.
            result = rslt.optString("result");
        } else {
            throw new NetCoreException(4, httpResp.code(), bodyText);
        }
        MenuJsonParser.getInstance().parseDrinkMenu(result);
        return MenuJsonParser.getInstance().parseDrinkMenu(result);
    }
}
