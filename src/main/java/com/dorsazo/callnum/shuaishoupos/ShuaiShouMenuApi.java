/*
 * Performs one signed menu request for a store and returns the parsed menu as a JSONArray.
 * requestApi builds the JSON body with getStringSignTemp and signs it with getSign using the app
 * key. It puts appid and sign in the query string and posts the body with the shared OkHttp
 * client. It then hands the response's data field to ShuaiShowJsonParser. HTTP errors, empty
 * bodies and success=false all surface as NetCoreException with code 4.
 */
package com.dorsazo.callnum.shuaishoupos;

import android.text.TextUtils;

import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.shuaishoupos.bean.ShuaiShouConfig;
import com.dorsazo.callnum.shuaishoupos.utils.Sha1Util;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShuaiShouMenuApi extends ApiRequest {

    private final String TAG = ShuaiShouMenuApi.class.getSimpleName();

    private final String HTTP_URL = "https://gatewayapi.ruipos.com/open/prod/selectStoreProdInfoList?";
    private final String METHOD = "selectStoreProdInfoList";
    private final ShuaiShouConfig mConfig;

    public ShuaiShouMenuApi(ShuaiShouConfig config) {
        super("ShuaiShouMenuApi_method");
        mConfig = config;
    }

    /**
     * Signs the exact body text with "&key=" and the app key appended, which is why requestApi
     * posts that same string as the body rather than rebuilding it.
     */
    private String getSign(String data) {
        return Sha1Util.shaEncrypt( data + "&key=" + mConfig.rootAppKey);
    }

    /**
     * seq is the current time in milliseconds, so every call yields a different body and
     * signature; a JSONException just returns whatever fields were already put.
     */
    private String getStringSignTemp() {
        String nonce = System.currentTimeMillis() + "";
        JSONObject order = new JSONObject();
        try {
            order.put("cmd",METHOD);
            order.put("seq", nonce);
            JSONObject inData = new JSONObject();
            inData.put("storeuid",mConfig.storeId);
            order.put("items",inData);
        } catch (JSONException e) {
            return order.toString();
        }
        return order.toString();
    }

    /**
     * Only logs a freshly built URL and body at debug level; it takes its own seq, so its values
     * are separate from the ones requestApi sends.
     */
    private void getTestUrl(){
        StringBuffer buffer = new StringBuffer();
        String sign_temp = getStringSignTemp();
        String sign = getSign(sign_temp);
        buffer.append(HTTP_URL).append("appid=").append(mConfig.rootAppId)
                .append("&sign=").append(sign);
        Logger.debug(TAG,"HTTP_URL = " + buffer);
        Logger.debug(TAG,"RequestBody = " + sign_temp);
    }

    @Override
    protected JSONArray requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        StringBuffer buffer = new StringBuffer();
        String sign_temp = getStringSignTemp();
        String sign = getSign(sign_temp);
        buffer.append(HTTP_URL).append("appid=").append(mConfig.rootAppId)
                .append("&sign=").append(sign);

        getTestUrl();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , sign_temp);

        Request request = new Request.Builder()
                .url(buffer.toString())
                .post(requestBody)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
            // A non-200 status fails with code 4 and the HTTP status before the body is read.
            if (response.code() != 200){
                throw new NetCoreException(4,response.code());
            }
        }catch (IOException e){
            // Network I/O failures are mapped into NetCore's exception type.
            throw NetCore.mapIoException(e);
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null){
            throw new NetCoreException(4,response.code(),"[甩手掌柜接口请求报错]->接口报错，响应为空!");
        }else {
            String data = responseBody.string();
            if (TextUtils.isEmpty(data)){
                throw new NetCoreException(4,response.code(),"[甩手掌柜接口请求报错]->返回数据为空!");
            }
            JSONObject object = new JSONObject(data);
            // A missing success field counts as false, so such a response fails with the server
            // msg, which may be empty.
            boolean scuess = object.optBoolean("success");
            String msg = object.optString("msg");
            if (!scuess){
                throw new NetCoreException(4,response.code(),"[甩手掌柜接口请求报错]->" + msg);
            }
            // optString gives the text of the data value, or an empty string when absent, which
            // the parser turns into an empty array.
            String string = object.optString("data");
            return ShuaiShowJsonParser.get().parserJson(string);
        }
    }
}
