// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.websocket.heartbeat;

import org.json.JSONException;
import org.json.JSONObject;

/** A ping sent by {@link HeartBeatHelper}; the server answers with a PONG carrying the same msgId. */
class HeartBeatMessage {
    final int deviceId;
    final int deviceType;
    final int poiId;
    final String msgId;

    HeartBeatMessage(int deviceId, int deviceType, int poiId, String msgId) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.poiId = poiId;
        this.msgId = msgId;
    }

    JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgType", HeartBeatMessageType.PING.getMsgType());
            jsonObject.put("msgId", msgId);
            jsonObject.put("poiId", poiId);
            jsonObject.put("fromDeviceId", deviceId);
            jsonObject.put("deviceType", deviceType);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
