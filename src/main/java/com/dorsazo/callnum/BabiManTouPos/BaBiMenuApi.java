/*
 * Fetches the third-party category list for one shop and returns the response's result field as a
 * string. The request follows the same GET pattern as the advertisement list: a fixed host plus
 * token and shop id in the query, run synchronously on the CallNumManager client with the same
 * version header. A non-200 status, an empty body, a status of ERROR and an empty result each end
 * in NetCoreException with first argument 4.
 */
package com.dorsazo.callnum.BabiManTouPos;

import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BaBiMenuApi extends ApiRequest {
    private String mHostUrl ;
    private final String mToken;
    private final String mShopId;
    private static final String TAG = "BaBiMenuApi";


    public BaBiMenuApi(String shopId, String token) {
        super(TAG + "_method");
        this.mShopId = shopId;
        this.mToken = token;
        // There is no host choice here; this endpoint is fixed.
        this.mHostUrl = "https://api.vendor-a.example/api/vendor/front/category/third/party/list";
    }

    @Override
    protected String requestApi(NetCore dataSource) throws NetCoreException, JSONException, IOException {
        OkHttpClient okHttpClient = CallNumManager.getInstance().getHttpClient();
        String url = mHostUrl + "?token=" + mToken + "&shopId=" + mShopId;


        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("xs-user-version", "v500")
                .build();

        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                // This path carries only the status code, with no message text.
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new NetCoreException(4, response.code(), "[" + "菜单接口请求报错" + "]->返回数据为空!");
        } else {
            String data = body.string();
            if (TextUtils.isEmpty(data)) {
                throw new NetCoreException(4, response.code(), "[" + "菜单接口请求报错" + "]->返回数据为空!");
            } else {
                // A body that is not a JSON object throws JSONException here, before any status
                // check.
                JSONObject jsonObject = new JSONObject(data);
                String status = jsonObject.optString("status");
                if (TextUtils.equals(status, "ERROR")) {
                    String errorMessage = jsonObject.optString("errorMessage");
                    throw new NetCoreException(4, response.code(), "[" + "菜单接口请求报错" + "]->" + errorMessage);
                } else {
                    // optString returns the result as text whether it is an array, object or
                    // string, so a list or object arrives as its JSON text; a missing result
                    // yields an empty string.
                    String result = jsonObject.optString("result");
                    if (result.isEmpty()) {
                        // The error text comes from message here, not from errorMessage as in the
                        // ERROR branch.
                        String message = jsonObject.optString("message");
                        throw new NetCoreException(4, response.code(), "[" + "菜单接口请求报错" + "]->" + message);

                    }

                    return result;
                }
            }
        }
    }
}
