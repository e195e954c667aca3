/*
 * Turns a JSON reply into a StatusResponse: rst, req_id and req_method fill name, code and label,
 * and the data string is passed to parseStatus.
 */
package app.protocol;

import app.device.StatusResponse;

import hardware.HardwareLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RstParser {

    /**
     * 解析RST返回
     */
    public static StatusResponse parseResult(String json) {
        // Null or empty input returns null without logging; a missing key or a wrong type throws
        // JSONException, which is logged and also yields null.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            StatusResponse serviceResult = new StatusResponse();
            JSONObject jsonObject = new JSONObject(json);
            serviceResult.setName(jsonObject.getString("rst"));
            serviceResult.setCode(jsonObject.getInt("req_id"));
            serviceResult.setLabel(jsonObject.getString("req_method"));
            String data = jsonObject.getString("data");
            serviceResult.parseStatus(data);
            return serviceResult;
        } catch (JSONException e) {
            e.printStackTrace();
            HardwareLog.logError("Hardware", "[Tool][parseRst]" + e.getMessage());
        }
        return null;
    }

}
