/*
 * Holds a message id and a data string and writes them into a JSON object under the keys msgId and
 * data.
 */
package com.sankuai.ng.common.websocket;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class AckMessage {
    public String msgId;
    public String data;

    public AckMessage(String msgId, String data) {
        super();
        this.msgId = msgId;
        this.data = data;

    }

    public AckMessage() {
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null field is simply
            // absent from the result.
            jsonObject.put("msgId", msgId);
            jsonObject.put("data", data);
        } catch (JSONException e) {
        }
        return jsonObject;
    }
}
