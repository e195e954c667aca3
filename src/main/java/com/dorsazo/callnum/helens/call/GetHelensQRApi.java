/*
 * Posts a store id and a client id to the registration endpoint and returns the QR string from the
 * reply. requestApi derives a short-timeout client from the shared CallNumManager client. It puts
 * both ids in the query string of a POST with an empty form body. It then applies the same status,
 * body and success checks as the queue-status request before reading the qr field.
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
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHelensQRApi extends ApiRequest {
    private final String TAG = "GetHelensQRApi";
    private final String URL = "https://erpapi.example/innerApi/getui/registerDevice";

    /**
     * Both ids are fixed at construction, and each becomes one query parameter.
     */
    private final String mStoreId;
    private final String mCid;

    public GetHelensQRApi(String storeId, String cid) {
        super("helens_registerApi_method");
        mStoreId = storeId;
        mCid = cid;
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        // The shared CallNumManager client with three 3-second timeouts.
        final OkHttpClient _singleton = CallNumManager.getInstance().getHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS).build();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(URL).newBuilder();
        urlBuilder.addQueryParameter("storeId", mStoreId);
        urlBuilder.addQueryParameter("getUiClientId", mCid);

        Log.d(TAG, "URL = " + urlBuilder.build().toString());

        // 构建表单请求体
        FormBody requestBody = new FormBody.Builder().build();

        // 构建请求
        Request request = new Request.Builder().url(urlBuilder.build()).addHeader("Content-Type", "application/x-www-form-urlencoded").post(requestBody).build();

        Response response;

        try {
            // Connect, write and read each wait at most three seconds, so a stalled server fails
            // quickly as an IOException that NetCore maps.
            response = _singleton.newCall(request).execute();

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
                    "[GetCallListApi] response.body() is null!");
        }
        String ret = mediaBody.string();
        if (TextUtils.isEmpty(ret)) {
            throw new NetCoreException(4, response.code(),
                    "[GetCallListApi] responseBody.string() is null!");
        }
        JSONObject jsonObject = new JSONObject(ret);
        // success must be literally true; a missing or false field throws with the reply's message
        // text.
        if (!jsonObject.optBoolean("success", false)) {
            throw new NetCoreException(4, response.code(),
                    "[GetCallListApi] code = " + jsonObject.optString("message"));
        }

        // A successful reply without a qr key returns null rather than throwing, so callers must
        // handle null.
        return jsonObject.optString("qr", null);
    }
}
