/*
 * Defines the handshake messages of the channel protocol and their JSON codecs, plus the wire
 * options ChannelClient gives every SocketWire it opens. MsgHello, id 1, goes from client to
 * server with the client version and package name. MsgHelloAck, id 2, returns the server version.
 * Both decoders read fields with optLong and optString, so a missing field falls back to a default
 * instead of throwing; a missing version becomes 0.
 */
package com.smart.oksocket.core;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelMessages {
    public static final class PacketKeyConvert extends SocketWire.DefaultPacketFormatter {
        @Override
        public String format(SocketWire.Packet packet, Object msg) {
            // Channel message packets are keyed by their message type
            if (packet.type == 4) {
                return packet.id + "-" + msg;
            }

            return super.format(packet, msg);
        }
    }

    /**
     * Every wire built with these options uses PacketKeyConvert to format its packets.
     */
    public static final SocketWire.WireOptions packetParser = new SocketWire.WireOptions(new PacketKeyConvert(), 4096);

    public static class MsgHello {
        public final long clientVersion;
        public final String pkg;

        public MsgHello(long clientVersion, String pkg) {
            this.clientVersion = clientVersion;
            this.pkg = pkg;
        }

        @Override
        public String toString() {
            return "MsgHello{" +
                    "clientVersion=" + clientVersion +
                    ", pkg='" + pkg + '\'' +
                    '}';
        }
    }

    public static final PacketCodec helloCodec = new PacketCodec() {
        @Override
        public MsgHello asData(String jsonText) throws JSONException {
            JSONObject jObj = new JSONObject(jsonText);
            return new MsgHello(jObj.optLong("clientVersion"), jObj.optString("pkg"));
        }

        @Override
        public String asString(Object data) throws JSONException {
            return toJsonString((MsgHello)data);
        }

        // Writes the same keys asData reads, so a MsgHello survives a round trip through this
        // codec.
        public String toJsonString(MsgHello data) throws JSONException {
            return new JSONObject()
                    .put("clientVersion", data.clientVersion)
                    .put("pkg", data.pkg)
                    .toString();
        }
    };

    public static class MsgHelloAck {
        public final long serverVersion;

        public MsgHelloAck(long serverVersion) {
            this.serverVersion = serverVersion;
        }

        @Override
        public String toString() {
            return "MsgHelloAck{" +
                    "serverVersion=" + serverVersion +
                    '}';
        }
    }

    public static final PacketCodec helloAckCodec = new PacketCodec() {
        @Override
        public MsgHelloAck asData(String jsonText) throws JSONException {
            JSONObject jObj = new JSONObject(jsonText);
            // The server version read here is what ChannelClient stores as mServerVersion when the
            // handshake completes.
            return new MsgHelloAck(jObj.optLong("serverVersion"));
        }

        @Override
        public String asString(Object data) throws JSONException {
            return toJsonString((MsgHelloAck)data);
        }

        public String toJsonString(MsgHelloAck data) throws JSONException {
            return new JSONObject()
                    .put("serverVersion", data.serverVersion)
                    .toString();
        }
    };
}
