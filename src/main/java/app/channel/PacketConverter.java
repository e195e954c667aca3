/*
 * Converts between packet bytes and message objects by packet id. A packet with only an attachment
 * is serialized into data, and one with only data is parsed into an attachment. Each id gets one
 * parser, and JSON converters are adapted through JsonPacketParser, which goes through a
 * JSONObject and its string form.
 */
package app.channel;

import app.json.JsonConverter;

import app.util.Logger;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketConverter {
    /**
     * Keyed by packet id; get returns null for an id with no parser.
     */
    private final SparseArray parsers = new SparseArray();
    private final String tag;

    /**
     * The direction depends on which side is empty: with both null or both set, the packet is left
     * as it is. Serializing an unknown id throws, while parsing one only logs; parse failures are
     * logged with the payload text and leave attachment unset.
     */
    public void convertPacket(SocketWire.Packet packet) {
        if (packet != null) {
            byte[] data = packet.data;
            if (data != null || packet.attachment != null) {
                if (data != null && packet.attachment != null) {
                    return;
                }

                if (data == null) {
                    PacketParser parser = (PacketParser)this.parsers.get(packet.id);
                    if (parser == null) {
                        throw new IllegalStateException("Unsupport message type:" + packet.id);
                    }

                    data = parser.serialize(packet.attachment);
                    if (data == null) {
                        throw new NullPointerException("parser[" + parser + "] give null result!");
                    }

                    // data, offset and size are set together so the whole array is the payload; a
                    // 20-byte result gives offset 0 and size 20.
                    packet.data = data;
                    packet.offset = 0;
                    packet.size = data.length;
                } else {
                    PacketParser parser = (PacketParser)this.parsers.get(packet.id);
                    if (parser == null) {
                        Logger.errorFormat(this.tag, "%s~ Unsupport packet, type:%d", new Object[]{"PacketConvert", Integer.valueOf(packet.id)});
                    } else {
                        try {
                            packet.attachment = parser.parse(data, packet.offset, packet.size);
                        } catch (Throwable e) {
                            Logger.errorCore(this.tag, e, "%s~ convertPacket failed, type:%d, data:%s", new Object[]{"PacketConvert", Integer.valueOf(packet.id), new String(packet.data, packet.offset, packet.size)});
                        }
                    }
                }
            }
        }
    }

    public PacketConverter(String tag) {
        this.tag = tag;
    }

    /**
     * Each id can be bound only once; a second registration throws IllegalAccessError naming the
     * parser already there.
     */
    public void registerParser(int id, PacketParser parser) {
        PacketParser oldParser = (PacketParser)this.parsers.get(id);
        if (oldParser != null) {
            throw new IllegalAccessError("type[" + id + "] already registed:" + oldParser);
        } else {
            this.parsers.put(id, parser);
        }
    }

    public void registerJsonParser(int id, JsonConverter parser) {
        this.registerParser(id, new PacketConverter.JsonPacketParser(parser));
    }

    public static class JsonPacketParser implements PacketParser {
        private final JsonConverter jsonConverter;

        public JsonPacketParser(JsonConverter jsonConverter) {
            this.jsonConverter = jsonConverter;
        }

        @Override
        public byte[] serialize(Object msg) {
            JSONObject json = this.jsonConverter.toJson(msg);
            // Uses the platform default charset, as parse does when it rebuilds the string.
            return json == null?null:json.toString().getBytes();
        }

        /**
         * Invalid JSON yields null after printing the stack trace, so convertPacket stores a null
         * attachment and ChannelServer logs a null message.
         */
        @Override
        public Object parse(byte[] data, int offset, int size) {
            String jsonString = new String(data, offset, size);

            try {
                JSONObject json = new JSONObject(jsonString);
                return this.jsonConverter.fromJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
