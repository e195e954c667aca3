/*
 * Fetches a store's queue status over HTTP and returns the response text. requestApi builds a URL
 * with the store id as a query parameter and posts an empty form body through the shared
 * CallNumManager client. The call runs synchronously on the calling thread. A non-200 status, a
 * missing or empty body, or a reply without success true ends in a NetCoreException, and an I/O
 * error is passed through NetCore.mapIoException before being rethrown.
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

public class GetCallListApi extends ApiRequest {
    private final String TAG = this.getClass().getSimpleName();

    private final String URL = "https://erpapi.example/innerApi/line/getDiningQueueStatus";

    /**
     * Store id sent as the storeId query parameter; it is set once by the constructor.
     */
    private String mStoreId;

    public GetCallListApi(String storeId) {
        super("GetCallListApi_method");
        mStoreId = storeId;
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        final OkHttpClient _singleton = CallNumManager.getInstance().getHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(URL).newBuilder();
        urlBuilder.addQueryParameter("storeId", mStoreId);

        Log.d(TAG, "URL = " + urlBuilder.build().toString());

        // 构建表单请求体
        FormBody requestBody = new FormBody.Builder().build();

        // 构建请求
        Request request = new Request.Builder().url(urlBuilder.build()).addHeader("Content-Type", "application/x-www-form-urlencoded").post(requestBody).build();

        Response response;

        try {
            // execute() blocks until the reply arrives, so requestApi must not run on the Android
            // main thread.
            response = _singleton.newCall(request).execute();

            int httpCode = response.code();
            if (httpCode != 200) {
                throw new NetCoreException(4, httpCode);
            }
        } catch (IOException ioe) {
            // I/O failures are converted by NetCore.mapIoException and the result is thrown in
            // their place.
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
        // A body that is not JSON throws JSONException here. A missing success field counts as
        // false, so a body like {"message":"x"} fails with x in the exception text.
        JSONObject jsonObject = new JSONObject(ret);
        if (!jsonObject.optBoolean("success", false)) {
            throw new NetCoreException(4, response.code(),
                    "[GetCallListApi] code = " + jsonObject.optString("message"));
        }

        // The full unparsed body is returned, leaving parsing to the caller.
        return ret;
    }
}
