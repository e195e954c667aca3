/*
 * Sends a device activation request to a local HTTP server at host:port and reduces the reply to
 * "true", "false" or null. The constructor fixes every input. getBodyJson builds the JSON body,
 * and requestApi posts it synchronously on the shared OkHttpClient from CallNumManager, passing
 * the token in an Open-Api-Token header. Transport errors and non-200 statuses become
 * NetCoreException. A reply whose biz-data reports failure throws with the server's message.
 */
package com.dorsazo.callnum.Resto;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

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

public class ActivateDeviceApi extends ApiRequest {
    private final String openApiToken;
    private final String host;
    private final String port;
    private final String appVersion;
    private final String appType;
    private final String deviceId;
    private final String deviceName;
    private final String deviceModel;
    private final String activationCode;

    public ActivateDeviceApi(String openApiToken, String host, String port, String appVersion, String appType, String deviceId, String deviceName, String deviceModel, String activationCode) {
        super("ActivateDeviceApi_method");
        this.openApiToken = openApiToken;
        this.host = host;
        this.port = port;
        this.appVersion = appVersion;
        this.appType = appType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.activationCode = activationCode;
    }

    /**
     * Builds
     * {"app":{appVersion,appType},"device":{deviceId,deviceName,deviceType:9},"activationCode":...}.
     * Under Android's org.json, putting a null value drops that key from the body.
     */
    public String getBodyJson() throws JSONException {
        JSONObject data1 = new JSONObject();

        JSONObject app = new JSONObject();
        app.put("appVersion", appVersion);
        app.put("appType", appType);
        data1.put("app", app);

        JSONObject device = new JSONObject();
        device.put("deviceId", deviceId);
        device.put("deviceName", deviceName);
        device.put("deviceType", 9);
        data1.put("device", device);

        data1.put("activationCode", activationCode);

        return data1.toString();
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        // host and port are joined exactly as given with no checks, so a null port puts the
        // literal text "null" into the URL.
        String reqUrl = "http://" + host + ":" + port + "/local-open/activate-device";
        String requestBodyString = getBodyJson();
        RequestBody rbody = RequestBody.create(MediaType.parse("application/json"), requestBodyString);

        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        Request req = new Request.Builder().url(reqUrl)
                .post(rbody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Open-Api-Token", openApiToken)
                .build();

        Response resp;
        try {
            // execute blocks until the reply arrives, so requestApi must run off the Android main
            // thread. Any status other than 200 throws before the body is read.
            resp = client.newCall(req).execute();
            if (resp.code() != 200) {
                throw new NetCoreException(4, resp.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body = resp.body();
        // A missing body returns null rather than throwing, so callers have to treat null
        // separately from "false".
        if (body == null) return null;

        final String respData = body.string();
        try {
            // 解析biz-data中的success字段
            JSONObject jsonResponse = new JSONObject(respData);
            // No biz-data object gives null. A missing or false success throws, using the server
            // message or the default text. A true success with a data object returns
            // data.activated as a string, and a missing activated counts as "false". A true
            // success without data gives null.
            JSONObject bizData = jsonResponse.optJSONObject("biz-data");
            
            if (bizData != null) {
                boolean success = bizData.optBoolean("success", false);
                if (!success) {
                    String message = bizData.optString("message", "激活失败");
                    throw new NetCoreException(6, 8, message);
                } else {
                    // 验证成功，从data字段中获取activated字段
                    JSONObject dataObj = bizData.optJSONObject("data");
                    if (dataObj != null) {
                        boolean activated = dataObj.optBoolean("activated", false);
                        return String.valueOf(activated);
                    }
                }
            }
            return null;
        } catch (JSONException e) {
            final String errMsg = e.getMessage();
            throw new NetCoreException(6, 8,
                    (errMsg != null ? errMsg : ""), e, respData);
        }
    }
}
