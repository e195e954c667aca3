/*
 * Requests one page of a shop's dish menu starting at startId and returns the dish ids pulled from
 * the response. The JSON body sets the page size to 1000, and the signed URL is built over that
 * same body text. The POST runs synchronously on the shared client. Non-200 statuses, I/O failures
 * and non-zero code values raise NetCoreException, while a missing body, result or dishTOList
 * yields an empty array.
 */
package com.dorsazo.callnum.keruyun.menu;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.util.Log;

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

public class MenuQueryApi extends ApiRequest {

    private final String apiName = "KRYQueryMenuApi";
    private final long    shopId;
    private final String  token;
    /**
     * Not final, but it is only assigned in the constructor here. It is the paging cursor sent as
     * startId.
     */
    private long startId;

    public MenuQueryApi(long shopId, String token, long startId) {
        super("KRYQueryMenuApi_method");
        this.shopId = shopId;
        this.token = token;
        this.startId = startId;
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
            json.put("startId", startId);
            // pageNum is sent as 1000 on every call; only startId varies between requests.
            json.put("pageNum", 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws IOException, JSONException {
        String url = KeRuYunRequestSigner.buildBodySignedUrl(shopId, token, buildJson());
        url = "https://openapi.keruyun.com/open/v1/cater/dish/dishMenu" + url;
        Log.d(apiName, "requestApi() [KRYQueryMenuApi] = " + url);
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
            return new JSONArray();
        }
        String bodyText = respBody.string();
        JSONObject rslt = new JSONObject(bodyText);

        int code = rslt.optInt("code");
        if (code == 0) {
            JSONObject value = rslt.optJSONObject("result");
            // Either a missing result object or a missing dishTOList array falls through to the
            // empty-array return, so callers cannot tell an empty menu from an absent field.
            JSONArray dishIds = value == null ? null : value.optJSONArray("dishTOList");
            if (dishIds == null) {
                return new JSONArray();
            }
            // The array is serialized back to text because parseDishIds takes a string.
            return MenuJsonParser.getInstance().parseDishIds(dishIds.toString());
        } else {
            throw new NetCoreException(4, httpResp.code(), bodyText);
        }
    }
}
