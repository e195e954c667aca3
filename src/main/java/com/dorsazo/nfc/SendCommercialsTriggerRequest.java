/*
 * API request that sends a trigger key and screen id under action "send_commercials_trigger".
 * requestApi builds the JSON body and hands it to NetCore.callApi, and the response body comes
 * back unparsed as a string.
 */
package com.dorsazo.nfc;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.ResponseParser;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCommercialsTriggerRequest extends ApiRequest {

    private final String triggerNfcKey;
    private final long screenId;

    SendCommercialsTriggerRequest(String triggerNfcKey, long screenId) {
        super("send_commercials_trigger");
        this.triggerNfcKey = triggerNfcKey;
        this.screenId = screenId;
    }

    @Override
    protected String requestApi(NetCore netCore) {
        // With Android's org.json, putting a null value removes the key, so a null triggerNfcKey
        // leaves "trigger_nfc_key" out of the body.
        JSONObject object = new JSONObject();
        try {
            object.put("trigger_nfc_key", this.triggerNfcKey);
            object.put("screen_id", this.screenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The parser returns the response text unchanged. Failures go to NetCore's default error
        // handler.
        return netCore.callApi("GC", "/geo/api_digital_signage/json", "send_commercials_trigger",
                object.toString(), new ResponseParser<String>() {
                    @Override
                    public String parse(String s) {
                        return s;
                    }
                }, NetCore.getDefaultErrorHandler());
    }
}
