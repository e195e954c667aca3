/*
 * Fetches the call list by posting a getcalllist JSON request with the configured uuid to the
 * configured url, and returns the reply's "call" field as text. requestApi, which overrides
 * ApiRequest, builds the body with getBodyJson and sends it synchronously on the OkHttp client
 * shared through CallNumManager. It then checks the HTTP status first and the reply's "code" field
 * second. A bad status, a bad code or unparsable JSON becomes a NetCoreException, and whatever is
 * thrown is rethrown unchecked through sneakyThrow.
 */
package app.callnum.api;


import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CallListApi extends ApiRequest {
    private final String clientCode = "1314";
    private final String url;
    private final String uuid;
    private String cachedBody = null;
    public CallListApi(String url, String uuid) {
        super("NewPosLanCallApi_Api");
        this.url = url;
        this.uuid = uuid;
    }

    /**
     * Returns the body built by string concatenation; with uuid abc it is
     * {"Version":"1.0","method":"getcalllist","uuid":"abc"}.
     */
    private String getBodyJson() throws JSONException {
        JSONObject jsRequest = new JSONObject();
        jsRequest.put("Version", "1.0");
        jsRequest.put("method", "getcalllist");
        jsRequest.put("uuid", uuid);
        String body = "{" +
                "\"Version\":\"1.0\"," +
                "\"method\":\"getcalllist\"," +
                "\"uuid\":\"" + uuid + "\"" +
                "}";
        return body;
    }

    @Override
    protected String requestApi(NetCore netCore) {
        try {
            final OkHttpClient client = CallNumManager.getInstance().getHttpClient();
            RequestBody body = RequestBody.create(MediaType.get("application/json"), getBodyJson());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                if (response.code() != 200) {
                    // Closes the response before throwing, because the body is never read on this
                    // path and would otherwise hold its connection.
                    response.close();
                    throw new NetCoreException(4, response.code());
                }
            } catch (IOException e) {
                // I/O failures from execute are translated by NetCore.mapIoException instead of
                // being passed on raw.
                throw NetCore.mapIoException(e);
            }
            ResponseBody respondBody = response.body();
            // A reply without a body yields an empty string, the same value a JSON reply without
            // "call" gives.
            if(respondBody == null)
                return "";
            String jsonString = respondBody.string();

            String code = "";
            String message = "";
            try {
                if(jsonString != null) {
                    JSONObject json = new JSONObject(jsonString);
                    code = json.optString("code");
                    // Only code "000" counts as success. An empty or non-numeric code is reported as
                    // code 0.
                    if (!TextUtils.equals(code, "000")) {
                        message = json.optString("message");
                        // The 1-to-9-digit check keeps parseInt within int range: "101" is
                        // reported as 101, while the ten-digit "1234567890" is reported as 0.
                        throw new NetCoreException(4, code.matches("\\d{1,9}") ? Integer.parseInt(code) : 0, message);
                    }
                    return json.optString("call", "");
                } else {
                    throw new NetCoreException(4, response.code(), "response.string is null!!");
                }
            } catch (JSONException e) {
                String detailMessage = e.getMessage();
                if (detailMessage == null)
                    detailMessage = "";
                // Malformed JSON keeps both the original exception and the raw reply text in the
                // thrown error, so the caller can see what arrived.
                NetCoreException e2 = new NetCoreException(6, 8, detailMessage, e, jsonString);
                throw e2;
            }
        } catch (Throwable t) {
            // Everything raised above, including the NetCoreException instances and checked
            // exceptions, leaves unwrapped, so the method needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
