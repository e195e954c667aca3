/*
 * Carries one socket message: its target and source device fields, type, data payload, headers,
 * store id and message ids. It can also hold a socket.io Ack callback. ack first reports the
 * acknowledgement to SocketMonitorHelper and then invokes the callback with the given arguments.
 * When no callback is set, ack does nothing and reports nothing. autoAck defaults to true and is
 * only stored and read here.
 */
package com.sankuai.ng.common.websocket;

import io.socket.client.Ack;

import androidx.annotation.Keep;
import com.sankuai.ng.common.websocket.monitor.SocketMonitorHelper;

import java.util.Map;

@Keep
public class Message {

    public int targetDeviceType;
    public int targetDeviceId;
    public boolean includeSelf;
    public int fromDeviceId;
    public int fromDeviceType;
    public String msgType;
    public String data;
    public Map<String,Object> header;
    public int poiId;
    public String msgId;

    public String originMsgId;
    private Ack ack;

    private boolean autoAck = true;

    public void ack(Object... args) {
        if (null != ack) {
            SocketMonitorHelper.getInstance().reportAckMsg(msgId,msgType,originMsgId);
            ack.call(args);
        }
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    /**
     * This is package-private, so only code in this package can attach the acknowledgement
     * callback.
     */
    void setAck(Ack ack) {
        this.ack = ack;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    /**
     * The output leaves out fromDeviceType, originMsgId and the ack settings.
     */
    @Override
    public String toString() {
        return "Message{" +
                "targetDeviceType=" + targetDeviceType +
                ", targetDeviceId=" + targetDeviceId +
                ", includeSelf=" + includeSelf +
                ", fromDeviceId=" + fromDeviceId +
                ", msgType='" + msgType + '\'' +
                ", data='" + data + '\'' +
                ", header=" + header +
                ", poiId=" + poiId +
                ", msgId='" + msgId + '\'' +
                '}';
    }
}
