/*
 * Receives decoded packets from PacketCodec; onPacket does nothing until a subclass overrides it.
 */
package app.protocol2;

public abstract class PacketListener
{

    public PacketListener()
    {
    }

    public void onPacket(boolean ack, byte data[])
    {
    }
}
