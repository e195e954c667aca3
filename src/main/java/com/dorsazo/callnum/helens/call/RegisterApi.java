/*
 * Sends a screen's store, client and screen ids to the registration endpoint and returns true once
 * the reply confirms success. requestApi posts the ids as form fields, plus a fixed platform
 * value, through the shared CallNumManager client. The call runs synchronously. A non-200 status,
 * a missing or empty body, or a reply without success true becomes a NetCoreException, and an I/O
 * error goes through NetCore.mapIoException, so a normal return always means success.
 */
package com.dorsazo.callnum.helens.call;

import okhttp3.ResponseBody;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterApi extends ApiRequest {
    private final String TAG = "RegisterApi";

    private final String URL = "https://erpapi.example/innerApi/getui/registerDevice";

    private final String mStoreId;
    private final String mCid;
    private final String mScreenId;

    public RegisterApi(String storeId, String cid, String screenId) {
        super("helens_registerApi_method");

        mStoreId = storeId;
        mCid = cid;
        mScreenId = screenId;
    }

    @Override
    protected Boolean requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        final OkHttpClient _singleton = CallNumManager.getInstance().getHttpClient();

        // No query parameters are added here; unlike the QR request, all ids travel in the form
        // body.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(URL).newBuilder();

        Log.d(TAG, "URL = " + urlBuilder.build().toString());

        // 构建表单请求体
        FormBody requestBody = new FormBody.Builder()
                .add("platform", "2")
                .add("deviceId", mScreenId)
                .add("getuiClientId", mCid)
                .add("storeId", mStoreId)
                .build();

        // 构建请求
        Request request = new Request.Builder().url(urlBuilder.build()).addHeader("Content-Type", "application/x-www-form-urlencoded").post(requestBody).build();

        Response response;

        try {
            response = _singleton.newCall(request).execute();

            // Only status 200 proceeds; any other code, including other 2xx codes, throws with
            // that code.
            int httpCode = response.code();
            if (httpCode != 200) {
                throw new NetCoreException(4, httpCode);
            }
        } catch (IOException ioe) {
            throw NetCore.mapIoException(ioe);
        }

        ResponseBody mediaBody = response.body();
        if (mediaBody == null) {
            throw new NetCoreException(4, response.code(),
                    "[store_registerApi] response.body() is null!");
        }
        String ret = mediaBody.string();
        if (TextUtils.isEmpty(ret)) {
            throw new NetCoreException(4, response.code(),
                    "[store_registerApi] responseBody.string() is null!");
        }
        // A non-JSON body throws JSONException, which requestApi lets propagate to its caller.
        JSONObject jsonObject = new JSONObject(ret);
        if (!jsonObject.optBoolean("success", false)) {
            throw new NetCoreException(4, response.code(),
                    "[store_registerApi] code = " + jsonObject.optString("message"));
        }

        return true;
    }
}
