/*
 * Polls a kitchen display service over HTTP and turns its reply into a flat JSONArray of
 * per-visitor entries. requestApi sends the body from getBodyJson through the shared OkHttpClient
 * from CallNumManager, requires HTTP 200 and a result code of "000", then maps "called" entries to
 * state "ready" and "unCook" entries to state "wait". Waiting entries whose visitorCode was
 * already called are dropped. The first called entry is flagged by comparing its timestamp with
 * the static lastCallTime on PelvatixCallNumService, which this method also advances.
 */
package com.dorsazo.callnum.Resto;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import app.pelvatix.PelvatixCallNumService;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

public class KdsUserInfoApi extends ApiRequest {
    /**
     * host and port are joined into the request URL, and wcDeviceNo is sent in the body.
     */
    private String host;
    private String port;
    private String wcDeviceNo;

    public KdsUserInfoApi(String host, String port, String wcDeviceNo) {
        super("KdsUserInfoApi_method");
        this.host = host;
        this.port = port;
        this.wcDeviceNo = wcDeviceNo;
    }

    // 只保留数字部分
    private int getCode(String visitorCode){
        // Strips every non-digit, so "A12b" gives 12 and "VIP" gives an empty string and so 0; a
        // digit run beyond int range makes parseInt throw NumberFormatException, which is not
        // caught here.
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(visitorCode);
        String result = m.replaceAll("").trim();
        if (TextUtils.isEmpty(result)){
            return 0;
        }
        return Integer.parseInt(result);
    }

    public String getBodyJson() throws JSONException {
        // The body carries the current time in milliseconds as traceID, the device number and a
        // constant queryTime of 3.
        JSONObject obj = new JSONObject();
        long currentTimeMillis =System.currentTimeMillis();
        obj.put("traceID", currentTimeMillis);
        obj.put("wcDeviceNo", wcDeviceNo);
        obj.put("queryTime", 3);
        return obj.toString();
    }

    @Override
    protected JSONArray requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        String reqUrl ="http://" + host + ":" + port + "/saas/kds/getKDSUserInfo/v2";
        String requestBodyString =getBodyJson();
        RequestBody rbody = RequestBody.create(MediaType.parse("application/json"), requestBodyString);
        // Reuses the client held by the CallNumManager singleton instead of building one per call.
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        Request req = new Request.Builder().url(reqUrl)
                .post(rbody)
                .addHeader("Content-Type", "application/json")
                .build();
        Response resp;
        try {
            resp = client.newCall(req).execute();
            // Any status other than 200 becomes a NetCoreException with code 4 and the HTTP
            // status.
            if (resp.code() != 200) {
                throw new NetCoreException(4, resp.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        ResponseBody body = resp.body();
        // A missing body returns null, as a non-"000" code or a missing data object also do.
        if (body == null) return null;
        final String respData = body.string();
        try {
            JSONObject result = new JSONObject(respData);
            // optString yields an empty string when code is absent, so that case falls to the null
            // branch.
            if (result.optString("code").equals("000")) {
                JSONObject jObj = result.optJSONObject("data");
                if (jObj == null){
                    return null;
                }
                JSONArray unCookJ = jObj.optJSONArray("unCook");
                JSONArray calledJ = jObj.optJSONArray("called");
                JSONArray res =new JSONArray();
                // Holds every called visitorCode so the unCook loop can skip the same visitors.
                List<String>callList =new ArrayList<>();
                if(calledJ!=null && calledJ.length()>0){
                    for (int r = 0; calledJ.length() > r; r++) {
                        JSONObject data =new JSONObject();
                        JSONArray vc =new JSONArray();
                        data.put("state", "ready");
                        String visitorCode = calledJ.getJSONObject(r).optString("visitorCode");
                        callList.add(visitorCode);
                        String tableName = calledJ.getJSONObject(r).optString("tableName");
                        String channelKey = calledJ.getJSONObject(r).optString("channelKey");
                        // tableName is stored as a number, e.g. "T07" becomes 7.
                        data.put("tableName", getCode(tableName));
                        data.put("channelKey", channelKey);
                        //呼叫时间
                        long calledTimestamp = calledJ.getJSONObject(r).optLong("calledTimestamp",0);
                        data.put("calledTimestamp", calledTimestamp);
                        data.putOpt("values",vc.put(visitorCode));
                        data.putOpt("orderSubType",calledJ.getJSONObject(r).optString("orderSubType"));

                        // 第一条且呼叫时间比上次新时，状态记为1314
                        if (r==0 && calledTimestamp!=0 && PelvatixCallNumService.lastCallTime!=calledTimestamp&&PelvatixCallNumService.lastCallTime<calledTimestamp){
                            data.putOpt("visitorStatus","1314");
                            PelvatixCallNumService.lastCallTime=calledTimestamp;
                        }else {
                            data.putOpt("visitorStatus",calledJ.getJSONObject(r).optString("visitorStatus"));
                        }
                        res.put(data);
                    }
                }
                if (unCookJ!=null&&unCookJ.length() > 0){
                    for (int r = 0; unCookJ.length() > r; r++) {
                        JSONObject data =new JSONObject();
                        JSONArray vc =new JSONArray();
                        data.put("state", "wait");
                        String visitorCode = unCookJ.getJSONObject(r).optString("visitorCode");
                        // Only matches against called codes, so repeated codes inside unCook
                        // itself are all kept.
                        if(!callList.contains(visitorCode)){
                            String tableName = unCookJ.getJSONObject(r).optString("tableName");
                            String channelKey = unCookJ.getJSONObject(r).optString("channelKey");
                            data.put("tableName", getCode(tableName));
                            data.put("channelKey", channelKey);
                            long calledTimestamp = unCookJ.getJSONObject(r).optLong("calledTimestamp",0);
                            data.put("calledTimestamp", calledTimestamp);
                            data.putOpt("values",vc.put(visitorCode));
                            data.putOpt("orderSubType",unCookJ.getJSONObject(r).optString("orderSubType"));
                            data.putOpt("visitorStatus",unCookJ.getJSONObject(r).optString("visitorStatus"));
                            res.put(data);
                        }
                    }
                    return res;
                }
                // Returns an empty array when both lists are absent or empty.
                return res;
            } else {
                return null;
            }
        } catch (JSONException e) {
            final String errMsg = e.getMessage();
            // Parse failures, including a list element that is not an object, are wrapped with
            // codes 6 and 8, the message or an empty string, and the raw response text.
            throw new NetCoreException(6,
                    8,
                    (errMsg != null ? errMsg : ""), e, respData);
        }
    }
}
