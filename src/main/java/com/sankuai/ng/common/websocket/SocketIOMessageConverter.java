/*
 * Turns raw socket payloads into Message objects: a String is parsed as JSON with Gson, a
 * JSONObject is copied field by field, and any other type yields null, which the dispatcher drops.
 */
package com.sankuai.ng.common.websocket;

import com.google.gson.Gson;
import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.commonutils.JSONUtils;
import com.sankuai.ng.commonutils.StringUtils;

import org.json.JSONObject;

final class SocketIOMessageConverter implements IMessageConverter<Object, Message> {

    private Gson gson = new Gson();

    public SocketIOMessageConverter() {
    }

    @Override
    public Message convert(Object minput) {
        if (minput instanceof String) {
            // A parse failure is logged and gives null rather than throwing into the client's
            // message callback.
            try {
                return gson.fromJson((String) minput, Message.class);
            } catch (Throwable t) {
                LogHelper.e("convert error :" + StringUtils.getStackTraceString(t));
                return null;
            }
        } else if (minput instanceof JSONObject) {
            JSONObject input = (JSONObject) minput;
            Message m = new Message();
            // The opt getters give 0, false or "" for missing keys, so messages without a msgId
            // all get "" and share one cache key in SocketIO.
            m.fromDeviceId = input.optInt("fromDeviceId");
            m.targetDeviceType = input.optInt("targetDeviceType");
            m.targetDeviceId = input.optInt("targetDeviceId");
            m.includeSelf = input.optBoolean("includeSelf");
            m.msgType = input.optString("msgType");
            m.data = input.optString("data");
            m.poiId = input.optInt("poiId");
            m.msgId = input.optString("msgId");
            m.originMsgId = input.optString("originMsgId");
            // The header is set only when present as an object; otherwise the field keeps the
            // Message default.
            JSONObject jsonObject = input.optJSONObject("header");
            if (jsonObject != null) {
                m.header = JSONUtils.jsonObjectToMap(jsonObject);
            }
            return m;
        }
        return null;
    }
}
