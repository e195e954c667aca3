/*
 * Fetches user info from the /saas/kds/getKDSUserInfo/v2 endpoint over HTTP and flattens the JSON
 * reply into an array of display entries. requestApi runs a synchronous GET through the shared
 * OkHttp client and rejects replies other than 200. When the reply code is "000", it maps called
 * entries to "ready" items and then unCook entries to "wait" items; each item holds the visitor
 * code, the order subtype and a visitor status. Network, HTTP and JSON failures all leave as
 * NetCoreException, thrown unchecked through sneakyThrow. lastCalledTimestamp keeps its value
 * between calls on the same instance.
 */
package app.pelvatix;


import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 哗啦啦老版api接口直接请求
 */
class PelvatixCallNumRequest extends ApiRequest {
    /**
     * Holds the calledTimestamp of index 0 from the last pass where callNum was "first_call_num";
     * the branch taken without callNow compares each entry's timestamp against it.
     */
    private long lastCalledTimestamp = 0;
    /**
     * Scheme, host and port prefix; the endpoint path is appended by plain concatenation in
     * requestApi.
     */
    private final String baseUrl;
    /**
     * Replaces the reply's own visitorStatus on entries that are treated as the current call.
     */
    private final String calledStatusMarker = "1314";
    private String callNum;

    /**
     * The argument is used as the whole base URL, so the caller must include the scheme and port.
     */
    public PelvatixCallNumRequest(String hllIp) {
        super("pelvatix_call");
        this.baseUrl = hllIp;
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) {
        // Reuses the client held by CallNumManager instead of building one for each request.
        OkHttpClient okClient = CallNumManager.getInstance().getHttpClient();

        String url = this.baseUrl + "/saas/kds/getKDSUserInfo/v2";

        Headers header = new Headers.Builder().add("traceID", "002").build();

        Request request = new Request.Builder()
                .url(url)
                .headers(header).build();

        Response response;
        try {
            // Any HTTP code other than 200 is thrown as NetCoreException(4, code). IOExceptions are
            // mapped by NetCore.mapIoException. Both escape unchecked through sneakyThrow.
            response = okClient.newCall(request).execute();
            if (response.code() != 200) {
                // Closes the response before throwing so its connection is released.
                response.close();
                throw sneakyThrow(new NetCoreException(4, response.code()));
            }
        } catch (IOException e) {
            throw sneakyThrow(NetCore.mapIoException(e));
        }


        ResponseBody responseBody = response.body();
        // A missing body returns null without an error, which the caller treats as no data.
        if (responseBody == null)
            return null;
        String jsonData;
        try {
            jsonData = responseBody.string();
        } catch (IOException e) {
            throw sneakyThrow(NetCore.mapIoException(e));
        }
        Logger.error("PelvatixApi", "requestApi data = " + jsonData);
        try {
            JSONObject json = new JSONObject(jsonData);
            // Only a reply whose code is "000" is mapped; optString gives "" for a missing code,
            // so that case also returns null.
            if (json.optString("code").equals("000")) {
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    return null;
                }

                JSONArray callNow = data.optJSONArray("callNow");
                JSONArray unCook = data.optJSONArray("unCook");
                JSONArray called = data.optJSONArray("called");

                // Called entries come first, then unCook entries; callNow is only checked for
                // length and logged, and none of its entries is copied.
                JSONArray jsonArray = new JSONArray();
                Logger.debug("PelvatixApi", "requestApi()  mCallNum = " + callNum);

                // Taken when callNow has at least one entry and called is present; in that case
                // index 0 of called marks the current call.
                if (callNow != null && callNow.length() >= 1 && called != null) {
                    Logger.debug("PelvatixApi", "requestApi()  callNow = " + callNow.toString());
                    JSONObject jsonObject;
                    JSONArray jsonSubArray;

                    // Uses the newest called entry, at index 0.
                    String currentCalledVisitorCode = called.getJSONObject(0).optString("visitorCode");
                    for (int i = 0; called.length() > i; i++) {
                        jsonObject = new JSONObject();
                        jsonSubArray = new JSONArray();
                        jsonObject.put("state", "ready");

                        String visitorCode = called.getJSONObject(i).optString("visitorCode");
                        // values is a one-element array holding only the visitor code.
                        jsonObject.putOpt("values", jsonSubArray.put(visitorCode));
                        jsonObject.putOpt("orderSubType", called.getJSONObject(i).optString("orderSubType"));

                        // optString never returns null. Every entry whose code matches the one at
                        // index 0 gets the marker; the others keep their own visitorStatus.
                        if (visitorCode != null && visitorCode.equals(currentCalledVisitorCode)) {
                            jsonObject.putOpt("visitorStatus", calledStatusMarker);
                        } else {
                            jsonObject.putOpt("visitorStatus", called.getJSONObject(i).optString("visitorStatus"));
                        }
                        jsonArray.put(jsonObject);

                    }

                } else if (called != null && called.length() > 0) {
                    // Reached when callNow is missing or empty but called has entries; here
                    // callNum, not index 0, picks the entry that gets the marker.
                    JSONObject jsonObject;
                    JSONArray jsonSubArray;
                    for (int i = 0; called.length() > i; i++) {
                        jsonObject = new JSONObject();
                        jsonSubArray = new JSONArray();
                        jsonObject.put("state", "ready");

                        String visitorCode = called.getJSONObject(i).optString("visitorCode");
                        // A missing calledTimestamp reads as 0, and the test below always treats 0
                        // as a new call.
                        long calledTimestamp = called.getJSONObject(i).optLong("calledTimestamp", 0);

                        jsonObject.putOpt("values", jsonSubArray.put(visitorCode));
                        jsonObject.putOpt("orderSubType", called.getJSONObject(i).optString("orderSubType"));


                        //如果当前请求发现最新一条数据和上次请求相同,则视为无新的叫号.
                        if (visitorCode != null && visitorCode.equals(callNum)
                                && (calledTimestamp == 0 || lastCalledTimestamp != calledTimestamp)) {
                            // Example: with callNum "A12", an entry A12 with calledTimestamp 500
                            // and lastCalledTimestamp 400 gets the marker; the same entry at
                            // calledTimestamp 400 keeps its own status.
                            jsonObject.putOpt("visitorStatus", calledStatusMarker);
                        } else {
                            // Both branches write the reply's own status; the only difference is
                            // that index 0 on a "first_call_num" pass stores its timestamp in
                            // lastCalledTimestamp.
                            if (callNum != null && (callNum.equals("first_call_num") && i == 0)) {
                                jsonObject.putOpt("visitorStatus", called.getJSONObject(i).optString("visitorStatus"));
                                lastCalledTimestamp = calledTimestamp;
                            } else {
                                jsonObject.putOpt("visitorStatus", called.getJSONObject(i).optString("visitorStatus"));
                            }
                        }
                        jsonArray.put(jsonObject);
                    }
                }

                // unCook entries are appended as "wait" items with their own status, whichever
                // called branch ran above.
                if (unCook != null && unCook.length() > 0) {
                    JSONObject jsonObject;
                    JSONArray jsonSubArray;
                    for (int i = 0; unCook.length() > i; i++) {
                        jsonObject = new JSONObject();
                        jsonSubArray = new JSONArray();
                        jsonObject.put("state", "wait");
                        jsonObject.putOpt("values", jsonSubArray.put(unCook.getJSONObject(i).optString("visitorCode")));
                        jsonObject.putOpt("orderSubType", unCook.getJSONObject(i).optString("orderSubType"));
                        jsonObject.putOpt("visitorStatus", unCook.getJSONObject(i).optString("visitorStatus"));
                        jsonArray.put(jsonObject);
                    }
                }

                Logger.info("PelvatixApi", "CallNum JsonArray = " + jsonArray.toString());

                return jsonArray;
            } else {
                return null;
            }
        } catch (JSONException ex) {
            String message = ex.getMessage();
            // Malformed JSON, or a called or unCook element that is not an object, is rethrown
            // with the message ("" if absent), the cause and the raw body.
            throw sneakyThrow(new NetCoreException(6, 8, message == null ? "" : message, ex, jsonData));
        }
    }

    /**
     * Throws {@code thrown} without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the inferred type lets a checked exception leave undeclared; this method
        // never returns, so callers write throw only to satisfy flow analysis.
        throw (T) thrown;
    }

}
