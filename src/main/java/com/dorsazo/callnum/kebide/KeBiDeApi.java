/*
 * Sends one POST request carrying a KeBiDeData body and returns the response text. A caller builds
 * it with the data and starts it through the inherited makeRequest, which ends up in requestApi.
 * getRequest turns the data into JSON, and requestApi runs the call and turns any non-200 status
 * into a NetCoreException.
 */
package com.dorsazo.callnum.kebide;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class KeBiDeApi extends ApiRequest {
    private final String URL = "http://customer.kebide.com/kbdopenapi/syncorder/GetOrderInfo";
    private Gson gson = new Gson();
    private KeBiDeData data;

    public KeBiDeApi(KeBiDeData data){
        super("KeBiDeData_method");

        this.data = data;
    }

    /**
     * Serializes data with Gson, re-parses that text into a JSONObject and posts it as JSON. On a
     * JSONException it returns null instead of a request.
     */
    private Request getRequest() {
        Request request = null;
        try {
            String p = gson.toJson(data);
            JSONObject jsonObject = new JSONObject(p);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
            request = new Request.Builder()
                    .url(URL)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    @Override
    protected String requestApi(NetCore netcore) throws IOException {
        String respBody = "";

        NetCore netCore = NetCore.getInstance();
        Response response = netCore.getHttpClient(30000L)
                        .newCall(getRequest())
                        .execute();
        ResponseBody responseBodyObj = response.body();
        respBody = (responseBodyObj == null ? "" : responseBodyObj.string());

        if (response.code() != 200) {
            throw new NetCoreException(5, response.code(), respBody, null, respBody);
        }

        return respBody;
    }
}
