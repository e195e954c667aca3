/*
 * Requests an access token with client credentials and wraps it in a BaBiToken stamped with the
 * local time of receipt. requestApi substitutes the app id and secret for the APPID and APPSECRET
 * markers in the query, sends the same values again as a JSON POST body from getBodyJson, and runs
 * the call synchronously on the CallNumManager client. The response must be 200 with a non-empty
 * JSON body, a status other than ERROR, a result object and a non-empty access_token; each failure
 * throws NetCoreException with first argument 4. expires_in is passed on as a string without
 * conversion.
 */
package com.dorsazo.callnum.BabiManTouPos;

import okhttp3.MediaType;
import okhttp3.RequestBody;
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

public class BaBiTokenApi extends ApiRequest {
    private final String APP_ID = "YOUR_APP_ID";
    private final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * The query names the credentials by marker text, which requestApi replaces before sending.
     */
    private String mHostUrl = "https://api.vendor-a.example/api/auth/oauth/token?grant_type=client_credential&appId=APPID&appSecret=APPSECRET";
    private static final String TAG = "BaBiTokenApi";

    public BaBiTokenApi() {
        super(TAG + "_method");
    }

    /**
     * Produces the same three parameters the query carries, as a JSON object string.
     */
    public String getBodyJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("grant_type", "client_credential");
        jsonObject.put("appId", APP_ID);
        jsonObject.put("appSecret", APP_SECRET);
        return jsonObject.toString();
    }

    @Override
    protected BaBiToken requestApi(NetCore dataSource) throws NetCoreException, JSONException, IOException {
        OkHttpClient o = CallNumManager.getInstance().getHttpClient();

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, getBodyJson());
        // The replacement is written back into the field, so after the first call the markers are
        // gone and later calls find nothing to change; the address stays the same.
        this.mHostUrl = mHostUrl.replace("APPID", APP_ID);
        this.mHostUrl = mHostUrl.replace("APPSECRET", APP_SECRET);
        // Content-Type is set both through the body's media type and as an explicit header.
        Request request = new Request.Builder().url(mHostUrl).post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build();
        Response response = null;
        try {
            response = o.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new NetCoreException(4, response.code(), "[" + "Token接口请求报错" + "]->返回数据为空!");

        } else {
            String data = body.string();
            if (TextUtils.isEmpty(data)) {
                throw new NetCoreException(4, response.code(), "[" + "Token接口请求报错" + "]->返回数据为空!");

            } else {
                JSONObject jsonObject = new JSONObject(data);
                String status = jsonObject.optString("status");
                if (TextUtils.equals(status, "ERROR")) {
                    String errorMessage = jsonObject.optString("errorMessage");
                    throw new NetCoreException(4, response.code(), "[" + "Token接口请求报错" + "]->" + errorMessage);

                } else {
                    // optJSONObject gives null when result is missing or is not an object, and
                    // both cases end in the same format error.
                    JSONObject result = jsonObject.optJSONObject("result");
                    if (result == null) {
                        throw new NetCoreException(4, response.code(), "[" + "接口请求报错" + "]->" + "请求数据格式错误，result不存在！");
                    }
                    String token = result.optString("access_token");
                    // expires_in is read as text: a numeric value becomes its decimal string, and
                    // a missing one becomes empty.
                    String expiresIn = result.optString("expires_in");
                    if (!TextUtils.isEmpty(token)) {
                        // The timestamp is taken after the response arrives, so it marks receipt
                        // on this device, not issue time on the server.
                        long currentTimeMillis = System.currentTimeMillis();
                        BaBiToken babiToken = new BaBiToken(token, expiresIn, currentTimeMillis);
                        return babiToken;
                    } else {
                        throw new NetCoreException(4, response.code(), "[" + "接口请求报错" + "]->" + "请求数据格式错误，token不存在！");
                    }
                }
            }
        }
    }
}
