/*
 * Posts the group, brand and shop codes as JSON to a fixed call-number endpoint with a bearer
 * token and returns the reply's data field, or {} when it is absent. The call runs synchronously
 * on CallNumManager's shared client. I/O failures go through NetCore.mapIoException. A non-200
 * status, a missing or empty body, or a body code of 401, 403, ERROR or FAIL becomes a
 * NetCoreException.
 */
package app.callnum.hdl;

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

public class CallNumberApi extends ApiRequest {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final String brandCode;
    private final String groupCode;
    private final String shopCode;
    private final String token;
    private final String url;

    public CallNumberApi(String token2, String groupCode2, String brandCode2, String shopCode2) {
        super("HdlCallNumberApi_method");
        this.token = token2;
        this.groupCode = groupCode2;
        this.brandCode = brandCode2;
        this.shopCode = shopCode2;
        this.url = "https://heatmap-backend.example:8080/api/store/callNumber";
    }

    @Override
    protected String requestApi(NetCore netCore) throws IOException, JSONException {
        Response response;
        // The client is the shared one from the CallNumManager singleton, so that client's
        // settings apply to this call.
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("groupCode", this.groupCode);
            requestParam.put("brandCode", this.brandCode);
            requestParam.put("shopCode", this.shopCode);
        } catch (JSONException e) {
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, requestParam.toString());
        Request request = new Request.Builder().url(this.url).post(body).addHeader("Authorization", "Bearer " + this.token).addHeader("Content-Type", "application/json").build();
        try {
            response = httpClient.newCall(request).execute();
            // Any status but 200 is an error, even another 2xx code, and the response is closed
            // before throwing.
            if (response.code() != 200) {
                response.close();
                throw new NetCoreException(4, response.code(), "[叫号接口请求报错]->HTTP状态码: " + response.code());
            }
        } catch (IOException e2) {
            throw NetCore.mapIoException(e2);
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new NetCoreException(4, response.code(), "[叫号接口请求报错]->返回数据为空!");
        }
        String responseData = responseBody.string();
        // An empty string body is rejected the same way as a missing body.
        if (TextUtils.isEmpty(responseData)) {
            throw new NetCoreException(4, response.code(), "[叫号接口请求报错]->返回数据为空!");
        }
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            String code = jsonObject.optString("code");
            // These checks read the code field inside the JSON reply, not the HTTP status. A code
            // of 401 or 403 raises category 6 with message 403, while ERROR and FAIL raise 4 with
            // the reply's message or a default.
            if (TextUtils.equals(code, "401") || TextUtils.equals(code, "403")) {
                throw new NetCoreException(6, response.code(), "403");
            } else if (TextUtils.equals(code, "ERROR") || TextUtils.equals(code, "FAIL")) {
                String message = jsonObject.optString("message", "未知错误");
                throw new NetCoreException(4, response.code(), "[叫号接口请求报错]->" + message);
            }
        } catch (JSONException e4) {
        }
        // A body that isn't JSON gets past the checks above because their JSONException is
        // swallowed. It then fails on this second parse and leaves requestApi as a JSONException.
        return new JSONObject(responseData).optString("data", "{}");
    }
}
