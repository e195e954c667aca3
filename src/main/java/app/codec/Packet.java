/*
 * Carries one packet of the wire protocol; its data lives in 4096-byte arrays taken from, and
 * returned to, a shared pool of at most 50. For data above 4096 bytes the sender calls splitHead
 * once and writes the head, then calls nextChunk and writes each result until splitHead turns
 * null. nextChunk reuses the head object itself, so each packet must be written before the next
 * call.
 */
package app.codec;

import java.util.LinkedList;

/**
 * One wire packet: type, id, arg (sub type), and size bytes of data from offset, or the payload
 * that the codec turns into data. A packet above 4096 bytes is sent as a split head (type 5, arg 1)
 * carrying its first 4079 bytes and then chunks (type 5, arg 2).
 */
public class Packet {
    public static final int MAX_PACKET_SIZE = 4096;
    /**
     * Shared by every thread and guarded by synchronizing on the list. push and pollFirst both
     * work at the front, so the most recently returned buffer is reused first.
     */
    private static final LinkedList<byte[]> bufferPool = new LinkedList<>();

    public byte type;
    public int id;
    public int arg;
    public int size;
    public byte[] data;
    public int offset;
    public Object payload;
    /** While a big packet is being sent: the packet carrying its current chunk. */
    public Packet splitHead;
    /**
     * Bytes of data already handed out by splitHead and nextChunk, counted from offset.
     */
    private int sent;

    public static Packet create(byte type) {
        return create(type, 0, 0);
    }

    public static Packet create(byte type, int id, int arg) {
        Packet packet = new Packet();
        packet.type = type;
        packet.id = id;
        packet.arg = arg;
        return packet;
    }

    public static byte[] allocateBuffer() {
        synchronized (bufferPool) {
            byte[] buffer = bufferPool.pollFirst();
            // A pooled buffer keeps its earlier bytes, so callers must not assume it holds zeros.
            return buffer != null ? buffer : new byte[MAX_PACKET_SIZE];
        }
    }

    /** Gives the data buffer back to the pool; the packet's header fields stay readable. */
    public void release() {
        byte[] buffer = data;
        data = null;
        payload = null;
        splitHead = null;
        // Only arrays of exactly 4096 bytes are pooled, and only while fewer than 50 are held. Any
        // other array is left to the garbage collector.
        if (buffer != null && buffer.length == MAX_PACKET_SIZE) {
            synchronized (bufferPool) {
                if (bufferPool.size() < 50) {
                    bufferPool.push(buffer);
                }
            }
        }
    }

    /** Starts splitting: the head packet with id, holding the first 4079 bytes. */
    public Packet splitHead(int id) {
        // Data of 4096 bytes or less throws, so a 4096-byte packet is sent whole.
        if (size <= MAX_PACKET_SIZE) {
            throw new IllegalAccessError("Can't split small packet!");
        }
        Packet head = create((byte) 5, id, 1);
        // The head shares this packet's data array rather than copying it.
        head.data = data;
        head.offset = offset;
        // 4079 bytes, so the head's data plus the 17-byte header that StreamUtil.writeHeader lays
        // out totals 4096.
        head.size = MAX_PACKET_SIZE - 17;
        sent = head.size;
        splitHead = head;
        return head;
    }

    /** The next chunk (type 5, arg 2); after the last one splitHead is null. */
    public Packet nextChunk() {
        Packet chunk = splitHead;
        if (chunk == null) {
            throw new IllegalAccessError("Not start split!");
        }
        // Turns the head object into a chunk by switching its arg to 2.
        chunk.arg = 2;
        chunk.offset = offset + sent;
        // For size 10000: the head takes 4079 bytes, the first chunk 4096 (sent 8175), the last
        // chunk 1825 (sent 10000).
        chunk.size = Math.min(MAX_PACKET_SIZE, size - sent);
        sent += chunk.size;
        // Reaching exactly size ends the split; a further call throws.
        if (sent == size) {
            splitHead = null;
        }
        return chunk;
    }
}
