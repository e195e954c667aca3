/*
 * Converts packets in both directions between raw bytes and a parsed attachment. The direction is
 * chosen by which of the two fields is set. A PacketParser is looked up in a SparseArray keyed by
 * packet id. Parsers must be registered through registerParser before convertPacket sees that id.
 */
package app.packet;

import android.util.SparseArray;

import app.util.Logger;

public class PacketConverter
{
    private final SparseArray parsers;

    public PacketConverter()
    {
        parsers = new SparseArray();
    }

    public void convertPacket(Channel.Packet packet)
    {
        // Only packets carrying exactly one of raw data or attachment are converted
        if(packet == null || packet.data == null && packet.attachment == null || packet.data != null && packet.attachment != null)
            return;
        // Serialising an attachment is strict: a missing parser throws. A parser failure is logged
        // and then rethrown as a NullPointerException, because the result stays null.
        if(packet.data == null)
        {
            PacketParser parser = (PacketParser)parsers.get(packet.id);
            if(parser == null)
                throw new IllegalStateException((new StringBuilder()).append("Unsupport message type:").append(packet.id).toString());
            String s = null;
            try
            {
                s = parser.asString(packet.attachment);
            }
            catch(Throwable ex)
            {
                Logger.errorCore("channel", ex, "%s~ convertPacket failed, type:%d, data:%s", "PacketConvert", packet.id, packet.attachment);
            }
            if(s == null)
                throw new NullPointerException((new StringBuilder()).append("parser[").append(parser).append("] give null result!").toString());
            // String.getBytes uses the default charset. The whole array becomes the payload, so
            // offset is reset to 0 and size is set to its length.
            packet.data = s.getBytes();
            packet.offset = 0;
            packet.size = packet.data.length;
            return;
        }
        // Parsing is lenient: an unknown id is only logged. A parser exception leaves attachment
        // null, so the packet keeps only its bytes.
        PacketParser parser = (PacketParser)parsers.get(packet.id);
        if(parser == null)
        {
            Logger.errorFormat("channel", "%s~ Unsupport packet, type:%d", new Object[] {
                "PacketConvert", packet.id
            });
            return;
        }
        String packetData = new String(packet.data, packet.offset, packet.size);
        try
        {
            packet.attachment = parser.asData(packetData);
        }
        catch(Throwable ex)
        {
            Logger.errorCore("channel", ex, "%s~ convertPacket failed, type:%d, data:%s", "PacketConvert", packet.id, packetData);
        }
    }

    /**
     * Each id accepts one parser; registering a second one throws IllegalAccessError and keeps the
     * first.
     */
    public void registerParser(int type, PacketParser parser)
    {
        PacketParser old = (PacketParser)parsers.get(type);
        if(old != null)
            throw new IllegalAccessError((new StringBuilder()).append("type[").append(type).append("] already registed:").append(old).toString());
        parsers.put(type, parser);
    }
}
