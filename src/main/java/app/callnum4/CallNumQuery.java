/*
 * Fetches "/waitcall/query" from the given base URL with the shared OkHttp client and flattens the
 * reply into one JSONArray of call entries. requestApi sends a GET, turns a non-200 status or an
 * I/O failure into an exception, and passes the body text to parseCallNums. parseCallNums accepts
 * only replies with status 0 and a "data" object. It maps each "cooking" item to an entry with
 * state "wait" and each "ready" item to one with state "ready". Each entry carries a one-element
 * "values" array holding the number, plus its optTime.
 */
package app.callnum4;

import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallNumQuery extends ApiRequest {
    private final String baseUrl;
    /**
     * Sample reply in the shape parseCallNums reads: status 0, and a data object with cooking and
     * ready arrays of number/optTime objects.
     */
    public final String sampleResponse = "{\n" +
            "         \"status\": 0,\n" +
            "         \"msg\": \"成功\",\n" +
            "         \"data\": {\n" +
            "             \"cooking\": [\n" +
            "                 {\n" +
            "                 \"number\": \"00001\",\n" +
            "                 \"optTime\": \"2020-11-23 17:09:33\"\n" +
            "                 },\n" +
            "                 {\n" +
            "                 \"number\": \"00005\",\n" +
            "                 \"optTime\": \"2020-11-23 17:09:33\"\n" +
            "                 },\n" +
            "                 {\n" +
            "                 \"number\": \"00038\",\n" +
            "                 \"optTime\": \"2020-11-23 17:13:21\"\n" +
            "                 }\n" +
            "             ],\n" +
            "             \"ready\": [\n" +
            "                 {\n" +
            "                 \"number\": \"00003\",\n" +
            "                 \"optTime\": \"2020-11-23 17:30:15\"\n" +
            "                 },\n" +
            "                 {\n" +
            "                 \"number\": \"00002\",\n" +
            "                 \"optTime\": \"2020-11-23 17:30:18\"\n" +
            "                 },\n" +
            "                 {\n" +
            "                 \"number\": \"00004\",\n" +
            "                 \"optTime\": \"2020-11-23 17:30:31\"\n" +
            "                 }\n" +
            "             ]\n" +
            "         }\n" +
            "     }";

    public CallNumQuery(String baseUrl) {
        super("wdcm_call");
        this.baseUrl = baseUrl;
    }


    /**
     * Returns null, not an empty array, when status is non-zero or data is missing. optInt
     * defaults to 0, so a reply without a status counts as success. Traced with sampleResponse,
     * the result has six entries: first the three wait entries in source order, such as {state:
     * "wait", values: ["00001"], optTime: "2020-11-23 17:09:33"}, then the three ready ones.
     */
    private JSONArray parseCallNums(String json) throws NetCoreException {
        try {
            JSONObject body = new JSONObject(json);
            int rescode = body.optInt("status");
            if (rescode != 0) {
                return null;
            }
            JSONObject data = body.optJSONObject("data");
            if (data == null) {
                return null;
            }

            // Either array may be absent. A missing or empty one adds no entries, so a successful
            // reply with neither yields an empty array.
            JSONArray cookingArray = data.optJSONArray("cooking");
            JSONArray readyArray = data.optJSONArray("ready");

            JSONArray outs = new JSONArray();
            if (cookingArray != null && cookingArray.length() > 0) {
                for (int i = 0; i < cookingArray.length(); i++) {
                    JSONObject out = new JSONObject();
                    JSONArray values = new JSONArray();
                    out.put("state", "wait");
                    // getJSONObject throws JSONException for a non-object element, which ends the
                    // whole parse; optString yields "" for a missing number or optTime.
                    String number = cookingArray.getJSONObject(i).optString("number");
                    String optTime = cookingArray.getJSONObject(i).optString("optTime");
                    out.put("values",values.put(number));
                    out.put("optTime", optTime);
                    outs.put(out);

                }
            }
            if (readyArray != null && readyArray.length() > 0) {
                for (int i = 0; i < readyArray.length(); i++) {
                    JSONObject out = new JSONObject();
                    JSONArray values = new JSONArray();
                    out.put("state", "ready");
                    String number = readyArray.getJSONObject(i).optString("number");
                    String optTime = readyArray.getJSONObject(i).optString("optTime");
                    out.put("values",values.put(number));
                    out.put("optTime", optTime);
                    outs.put(out);
                }
            }

            return outs;
        } catch (JSONException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            // Malformed JSON surfaces as NetCoreException(6, 8), carrying the raw text so the
            // failing body can be inspected.
            throw new NetCoreException(6, 8, message, e, json);
        }
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws IOException {
        OkHttpClient okHttpClient = CallNumManager.getInstance().getHttpClient();
        String url = baseUrl + "/waitcall/query";

        Response response = null;
        CacheControl cacheControl = new CacheControl.Builder().build();
        Request request = new Request.Builder()
                .url(url)
                .cacheControl(cacheControl)
                .build();

        try {
            response = okHttpClient.newCall(request).execute();

            // Anything but 200 throws a NetCoreException carrying that status.
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody responseData = response.body();
        // A missing body yields null, which CallNumPoller reports as an error in the same way as a
        // non-zero status.
        if (responseData == null) {
            return null;
        }
        // string() reads the whole body into memory and closes it, so the response needs no
        // separate close on this path.
        String data = responseData.string();

        Log.e("ddd", "requestApi data = " + data);
        return parseCallNums(data);
    }

}
