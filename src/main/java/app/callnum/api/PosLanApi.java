/*
 * Base of the LAN POS requests. post merges the caller's params with the fixed Version, method and
 * uuid fields, and POSTs them through CallNumManager's shared OkHttp client. It returns the reply
 * object only when its code is "000". Each subclass passes one method name and reads one string
 * field that holds JSON text.
 */
package app.callnum.api;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the LAN POS's shuTuo API, as CallListApi makes it: POST {"Version":"1.0","method",
 * "uuid", plus the given params} to url; a reply with code "000" is a success, whose fields the
 * subclass reads.
 */
abstract class PosLanApi extends ApiRequest {
    private final String url;
    private final String method;
    private final String uuid;
    private final Map<?, ?> params;

    PosLanApi(String name, String url, String method, String uuid, Map<?, ?> params) {
        super(name);
        this.url = url;
        this.method = method;
        this.uuid = uuid;
        this.params = params;
    }

    protected JSONObject post() throws NetCoreException, JSONException {
        JSONObject body = new JSONObject();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                // String.valueOf accepts any key type, and a null key becomes the key "null".
                body.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        // These are written after the params, so a params entry named Version, method or uuid is
        // overwritten.
        body.put("Version", "1.0");
        body.put("method", method);
        body.put("uuid", uuid);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.get("application/json"), body.toString()))
                .build();
        String text;
        try {
            Response response = CallNumManager.getInstance().getHttpClient().newCall(request).execute();
            // A non-200 reply is closed to free its connection, then reported with the HTTP
            // status.
            if (response.code() != 200) {
                response.close();
                throw new NetCoreException(4, response.code());
            }
            ResponseBody rb = response.body();
            // A null body becomes "", which the JSONObject constructor below rejects with
            // JSONException.
            text = rb == null ? "" : rb.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        JSONObject json = new JSONObject(text);
        String code = json.optString("code");
        if (!"000".equals(code)) {
            // A code of 1 to 9 digits always fits in an int and becomes the error code; anything
            // else gives 0. For example, "102" gives 102, while "E01" or a missing code gives 0.
            throw new NetCoreException(4, code.matches("\\d{1,9}") ? Integer.parseInt(code) : 0, json.optString("message"));
        }
        return json;
    }
}
