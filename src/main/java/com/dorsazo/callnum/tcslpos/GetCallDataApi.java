/*
 * Fetches call data for one screen, content scene and timestamp through NetCore's callApi, posting
 * them as a JSON body and returning only the response's "data" field as a string.
 */
package com.dorsazo.callnum.tcslpos;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCallDataApi extends ApiRequest {
    private final long screenId;
    private String contentScene;
    private final long dataTimestamp;

    /**
     * The Long ts is unboxed into the long field, so a null timestamp throws NullPointerException
     * here.
     */
    public GetCallDataApi(long idScreen, String contentScene, Long ts) {
        super("STGetCallApi_method");
        this.screenId = idScreen;
        this.contentScene = contentScene;
        dataTimestamp = ts;
    }

    /** A body that is not JSON fails the call (NetCore turns the parser's throw into error 1/8). */
    private static String parseData(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);
            // A JSON body without a "data" key yields an empty string, not an error.
            return jsonObject.optString("data");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String requestApi(NetCore core) throws JSONException {
        // The parser lambda runs on the response body, and NetCore's default error handler deals
        // with failed calls.
        return core.callApi(
                "GC",
                "/geo/api_ex_ds/json/",
                "get_dscall_datas_with_scence",
                new JSONObject()
                        .put("screen_id", screenId)
                        .put("content_scence", contentScene)
                        .put("data_timestamp", dataTimestamp)
                        .toString(),
                (data) -> parseData(data),
                NetCore.getDefaultErrorHandler());
    }
}
