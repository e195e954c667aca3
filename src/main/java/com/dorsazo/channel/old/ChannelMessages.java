package com.dorsazo.channel.old;

import org.json.JSONException;
import org.json.JSONObject;

import app.packet.PacketParser;
import app.packet.SocketWire;

/**
 * Defines the socket options and the JSON handshake messages that ChannelClient uses. Hello
 * carries the client version and package name and is sent as id 1. HelloAck carries the server
 * version and is parsed as id 2. ChannelPacketFormat changes how type 4 message packets are
 * described, and codec wraps it with the value 4096 in the SocketWire options used for every
 * connection.
 */
public abstract class ChannelMessages {

    /**
     * A type 4 packet is described as id-attachment, so a Hello with id 1 reads as
     * "1-MsgHello{...}". Any other type falls back to the base format.
     */
    public static final class ChannelPacketFormat extends SocketWire.PacketFormat {
        @Override
        public String describe(SocketWire.Packet packet, Object attachment) {
            if (packet.type == 4) {
                return packet.id + "-" + attachment;
            }
            return super.describe(packet, attachment);
        }
    }

    static final SocketWire.Options codec = new SocketWire.Options(new ChannelPacketFormat(), 4096);

    static class Hello {
        public final long clientVersion;
        public final String pkg;

        Hello(long clientVersion, String pkg) {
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

    static final PacketParser<Hello> helloCodec = new PacketParser<Hello>() {
        @Override
        public Hello asData(String raw) throws JSONException {
            final JSONObject json = new JSONObject(raw);
            return new Hello(json.optLong("clientVersion"), json.optString("pkg"));
        }

        @Override
        public String asString(Object rawObj) throws JSONException {
            return encode((Hello) rawObj);
        }

        public String encode(Hello msg) throws JSONException {
            return new JSONObject().put("clientVersion", msg.clientVersion)
                    .put("pkg", msg.pkg).toString();
        }
    };

    static class HelloAck {
        public final long serverVersion;

        HelloAck(long serverVersion) {
            this.serverVersion = serverVersion;
        }

        @Override
        public String toString() {
            return "MsgHelloAck{" +
                    "serverVersion=" + serverVersion +
                    '}';
        }
    }

    static final PacketParser<HelloAck> helloAckCodec = new PacketParser<HelloAck>() {
        @Override
        public HelloAck asData(String raw) throws JSONException {
            final JSONObject json = new JSONObject(raw);
            return new HelloAck(json.optLong("serverVersion"));
        }

        @Override
        public String asString(Object rawObj) throws JSONException {
            return encode((HelloAck) rawObj);
        }

        public String encode(HelloAck msg) throws JSONException {
            return new JSONObject().put("serverVersion", msg.serverVersion).toString();
        }
    };
}
