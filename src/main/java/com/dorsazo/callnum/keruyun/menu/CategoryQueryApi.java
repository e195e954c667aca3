/*
 * Fetches the dish categories of one shop with a signed GET request and returns their numeric ids
 * as a list of Long. The signer output is appended to the fixed category path. The call runs
 * synchronously on the shared client from CallNumManager. A non-200 status or an I/O failure
 * surfaces as a NetCoreException before the body is read.
 */
package com.dorsazo.callnum.keruyun.menu;

import okhttp3.ResponseBody;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryQueryApi extends ApiRequest {

    private final long shopId;
    private final String token;

    public CategoryQueryApi(long shopId, String token) {
        super("KRYQueryCategoryApi_method");
        this.shopId = shopId;
        this.token = token;
    }

    @Override
    protected List requestApi(NetCore netCore) throws IOException, JSONException {
        // Signed query text built from the shop id and token. It is concatenated directly after
        // the path, so any separator it needs must come from the signer itself.
        String url = KeRuYunRequestSigner.buildTokenSignedUrl(shopId, token);
        url = "https://openapi.keruyun.com/open/v1/cater/dish/category" + url;
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        Request httpReq = new Request.Builder().url(url).get().build();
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
        // The list is empty, not null, when the body is missing or has no result array. An element
        // without a numeric id makes getLong throw JSONException.
        List<Long> ids = new ArrayList<>();
        if (respBody != null) {
            String bodyText = respBody.string();
            JSONObject rslt = new JSONObject(bodyText);
            JSONArray result = rslt.optJSONArray("result");
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    long id = item.getLong("id");
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
