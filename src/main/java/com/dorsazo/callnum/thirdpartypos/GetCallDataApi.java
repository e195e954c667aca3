/*
 * Asks the remote service for call data of one screen and content scene, sending both in a JSON
 * body. It returns only the "data" member of the reply as a string, and network errors go to
 * NetCore's default handler.
 */
package com.dorsazo.callnum.thirdpartypos;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCallDataApi extends ApiRequest {

    private String contentScene;
    private final long screenId;


    public GetCallDataApi(long screenId,String contentScene) {
        super("STGetCallApi_method");
        this.screenId = screenId;
        this.contentScene = contentScene;
    }

    /**
     * A reply that is not a JSON object throws JSONException, but a missing "data" key does not.
     */
    private static String parseData(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        return jsonObject.optString("data");
    }

    @Override
    protected String requestApi(NetCore netCore) throws JSONException {
            return (String) netCore.callApi("GC",
                "/geo/api_ex_ds/json/",
                "get_dscall_datas_with_scence",
                new JSONObject()
                    .put("screen_id", screenId)
                    .put("content_scence",contentScene)
                    .toString(),
                s -> parseData(s),
                NetCore.getDefaultErrorHandler());
    }
}
