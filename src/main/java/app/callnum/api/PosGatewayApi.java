/*
 * Base of the cloud gateway requests. fetch sends the HTTP request through CallNumManager's shared
 * OkHttp client and returns the body text. call parses that text and checks its code field, and
 * callStore builds the per-store body from the fields the long constructor sets. Subclasses choose
 * a level in requestApi: raw text (PosJsonArrayApi), a checked reply with their own body
 * (MiniProgramApi, PosTokenApi), or the store body with token (PosOssUrlApi, PosSoldOutApi). Every
 * failure surfaces as NetCoreException or JSONException.
 */
package app.callnum.api;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the HuKu cloud gateway: GET (no body) or POST of a JSON body to url, with the
 * token in the Authorization header when given; returns the reply text (HTTP 200) or its JSON
 * root when its code is 0 or 200.
 */
abstract class PosGatewayApi extends ApiRequest {
    protected final String url;
    /** For a request of one store: its ids (the body) and the token. */
    private final String groupId, brandId, storeId, channelCode, token;

    /**
     * Leaves every store field and the token null. callStore would then send a body without those
     * keys, because JSONObject.put with a null value drops the key.
     */
    PosGatewayApi(String name, String url) {
        this(name, url, null, null, null, null, null);
    }

    PosGatewayApi(String name, String url, String groupId, String brandId, String storeId, String channelCode, String token) {
        super(name);
        this.url = url;
        this.groupId = groupId;
        this.brandId = brandId;
        this.storeId = storeId;
        this.channelCode = channelCode;
        this.token = token;
    }

    protected String fetch(JSONObject body, String token) throws NetCoreException {
        Request.Builder builder = new Request.Builder().url(url);
        // A null body leaves the builder at OkHttp's default GET.
        if (body != null) {
            builder.post(RequestBody.create(MediaType.get("application/json"), body.toString()));
        }
        if (token != null) {
            // The token is sent as the whole header value, with no scheme prefix added.
            builder.addHeader("Authorization", token);
        }
        try {
            // execute() blocks the calling thread until the reply arrives or an IOException ends
            // the call.
            Response response = CallNumManager.getInstance().getHttpClient().newCall(builder.build()).execute();
            // A non-200 reply is closed to free its connection, then reported with the HTTP status
            // as the code.
            if (response.code() != 200) {
                response.close();
                throw new NetCoreException(4, response.code());
            }
            ResponseBody rb = response.body();
            // string() reads the whole body and closes it. A null body becomes "", which call's
            // JSONObject constructor rejects with JSONException.
            return rb == null ? "" : rb.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
    }

    protected JSONObject call(JSONObject body, String token) throws NetCoreException, JSONException {
        JSONObject root = new JSONObject(fetch(body, token));
        // A missing code reads as -1, so a reply without one counts as an error.
        int code = root.optInt("code", -1);
        if (code != 0 && code != 200) {
            // The message comes from "msg", then "message", else "". For example,
            // {"code":401,"msg":"expired"} throws with 401 and "expired".
            throw new NetCoreException(4, code, root.optString("msg", root.optString("message")));
        }
        return root;
    }

    /** POSTs the store's ids with its token. */
    protected JSONObject callStore() throws NetCoreException, JSONException {
        JSONObject body = new JSONObject();
        body.put("groupId", groupId);
        body.put("brandId", brandId);
        body.put("storeId", storeId);
        body.put("channelCode", channelCode);
        return call(body, token);
    }
}
