/*
 * Splits outgoing payloads into chunks of at most 63 bytes and reassembles incoming chunks into
 * one packet. encodePacket fills a first chunk of up to 61 payload bytes, then follow chunks of up
 * to 62. Each chunk comes from buildChunk, and the chunks are concatenated into one array.
 * decodePacket keeps reassembly state in fields between calls under the instance lock. It hands
 * each completed payload to the PacketListener, so chunks of a packet must arrive in order and one
 * codec must handle one stream.
 */
package app.protocol2;

public class PacketCodec
{

    public PacketCodec(PacketListener listener)
    {
        header = new byte[2];
        this.listener = listener;
    }

    /**
     * Builds a three-byte frame by hand, bypassing the chunking; the first byte is left as 0.
     */
    public byte[] encodeSimple(byte value)
    {
        byte result[] = new byte[3];
        result[1] = 98;
        result[2] = value;
        return result;
    }

    /**
     * The flag is sent as 0xff when true and 0 when false, followed by the two values.
     */
    public byte[] encodeFlagged(boolean ok, byte value1, byte value2)
    {
        return encodePacket((byte)99, new byte[] {
            ok ? (byte)-1 : 0, value1, value2
        }, 3);
    }

    /**
     * Example: for length 200, (200-61)/62 gives 1 with remainder 15, so subCount becomes 2 and
     * result is 63*2+15+1 = 142 bytes. That is a 63-byte first chunk, one 63-byte follow chunk and
     * a final 16-byte chunk. With null data, length must be 0, since data is only read while i <
     * length.
     */
    public byte[] encodePacket(byte type, byte data[], int length)
    {
        byte result[] = null;
        byte subPacket[] = null;
        byte subPackets[] = new byte[63];
        int subCount = 0;
        int i = 0;
        int block = 0;
        int offset = 0;
        int subLength = 0;
        byte headResult[] = null;
        // The first chunk carries up to 61 bytes, each following chunk up to 62
        if(length <= 61)
        {
            result = new byte[length + 2];
            subCount = 0;
        } else
        {
            subCount = (length - 61) / 62;
            if((length - 61) % 62 > 0)
            {
                result = new byte[63 * (subCount + 1) + (length - 61) % 62 + 1];
                subCount++;
            } else
            {
                result = new byte[63 * subCount + 63];
            }
        }
        while(i < length && i < 61) 
        {
            subPackets[i] = data[i];
            i++;
        }
        // The number of follow chunks is passed as buildChunk's type argument. buildChunk rejects
        // values above 63, so payloads longer than 61+63*62 = 3967 bytes return null.
        headResult = buildChunk(0, (byte)subCount, type, subPackets, (byte)i);
        if(headResult == null || headResult.length == 0 || headResult.length > 63)
            return null;
        if(headResult.length > result.length)
            return null;
        offset = headResult.length;
        System.arraycopy(headResult, 0, result, 0, headResult.length);
        if(subCount > 0)
        {
            for(i = 61; block < subCount && i < length; i += subLength)
            {
                // Only the last follow chunk can be short, and its size is the remainder computed
                // when result was sized.
                if(i + 62 > length)
                    subLength = (length - 61) % 62;
                else
                    subLength = 62;
                System.arraycopy(data, i, subPackets, 0, subLength);
                block++;
                subPacket = buildChunk(1, (byte)block, (byte)0, subPackets, (byte)subLength);
                if(subPacket == null || subPacket.length == 0 || subPacket.length > 63)
                    return null;
                if(offset + subPacket.length > result.length)
                    return null;
                System.arraycopy(subPacket, 0, result, offset, subPacket.length);
                offset += subPacket.length;
            }

        }
        return result;
    }

    // A first chunk starts with count and type bytes, a following chunk with its index OR 0xc0
    public byte[] buildChunk(int index, byte type, byte version, byte data[], byte ulength)
    {
        int i = 0;
        int r = 0;
        byte result[] = null;
        // The 0x3f limit keeps the count or index within the low six bits. The top two bits are
        // left free to mark follow chunks.
        if(type > 63)
            return null;
        if(data == null)
            return null;
        if(index == 0)
        {
            if(ulength > 61)
                return null;
            result = new byte[ulength + 2];
            result[r++] = type;
            result[r++] = version;
        } else
        {
            if(ulength > 62)
                return null;
            result = new byte[ulength + 1];
            result[r++] = (byte)(type | 0xc0);
        }
        for(; i < ulength; i++)
            result[r++] = data[i];

        return result;
    }

    public byte getType()
    {
        return type;
    }

    /**
     * Reads the two header bytes captured from the first chunk of the current or most recent
     * packet.
     */
    public boolean isAck()
    {
        return header[0] == -112 && header[1] == 0;
    }

    /**
     * Returns a copy trimmed to the bytes received so far. The state is not cleared after
     * completion, so this still returns the last complete payload until the next first chunk
     * arrives.
     */
    public byte[] getData()
    {
        if(buffer == null)
            return null;
        byte buf[] = new byte[length];
        System.arraycopy(buffer, 0, buf, 0, length);
        return buf;
    }

    /**
     * The payload array must be non-null, since its length is read for encodePacket; encodeRequest
     * and encodeUpload have the same requirement.
     */
    public byte[] encodeData(byte data[])
    {
        return encodePacket((byte)51, data, data.length);
    }

    public byte[] encodeQuery()
    {
        return encodePacket((byte)50, null, 0);
    }

    public byte[] encodeUpload(byte data[])
    {
        return encodePacket((byte)52, data, data.length);
    }

    /**
     * Only the first 8 header bytes are sent. The key is sent as its unsigned value minus one, so
     * key 5 becomes 4 and key 0xff becomes 254; a key of 0 is rejected.
     */
    public byte[] encodeSignature(byte header[], byte client, byte key)
    {
        if(header.length < 8)
            return null;
        if(key == 0)
            return null;
        byte data[] = new byte[10];
        System.arraycopy(header, 0, data, 0, 8);
        data[8] = client;
        data[9] = (byte)((key & 0xff) - 1);
        return encodePacket((byte)-31, data, data.length);
    }

    /**
     * Timeout and interval are written as 16-bit big-endian values, so timeout 300 becomes 0x01,
     * 0x2c; bits above 16 are dropped.
     */
    public byte[] encodeConfig(int timeout, int interval, int debug)
    {
        byte data[] = new byte[5];
        data[0] = (byte)((65280 & timeout) >> 8);
        data[1] = (byte)(timeout & 0xff);
        data[2] = (byte)((65280 & interval) >> 8);
        data[3] = (byte)(interval & 0xff);
        data[4] = (byte)(debug & 0xff);
        return encodePacket((byte)114, data, 5);
    }

    // Returns 0 on error, 2 while more chunks are expected and 3 once a packet is complete
    public int decodePacket(byte data[])
    {
        synchronized(this)
        {
            boolean invalid = false;
            if(data != null && data.length != 0)
            {
                boolean condResult = false;
                // The top two bits pick the chunk kind: 00 is a first chunk, 11 is a follow chunk,
                // and 01 or 10 are rejected.
                if((data[0] & 0xc0) != 0)
                {
                    if((data[0] & 0xc0) == 192)
                    {
                        if(data.length < 2)
                        {
                            invalid = true;
                        } else
                        {
                            int cur = data[0] & 0x3f;
                            // A follow chunk must carry exactly the next index. A chunk arriving
                            // with no first chunk before it finds buffer null and is rejected. The
                            // buffer check keeps the copy within the space reserved from total.
                            if(cur == lastIndex + 1)
                            {
                                if(cur == total)
                                {
                                    if(buffer != null && buffer.length >= data.length + length - 1)
                                    {
                                        System.arraycopy(data, 1, buffer, length, data.length - 1);
                                        length += data.length - 1;
                                        condResult = true;
                                    } else
                                    {
                                        invalid = true;
                                    }
                                } else
                                if(buffer != null && buffer.length >= data.length + length - 1)
                                {
                                    lastIndex = cur;
                                    System.arraycopy(data, 1, buffer, length, data.length - 1);
                                    length += data.length - 1;
                                    invalid = false;
                                    condResult = false;
                                } else
                                {
                                    invalid = true;
                                }
                            } else
                            {
                                invalid = true;
                            }
                        }
                    } else
                    {
                        invalid = true;
                    }
                } else
                {
                    // A first chunk always restarts reassembly and discards any packet in
                    // progress. It needs four leading bytes: count, type and the two header bytes.
                    if(data.length < 4)
                        return 0;
                    counter = 0;
                    total = data[0] & 0x3f;
                    type = data[1];
                    header[0] = data[2];
                    header[1] = data[3];
                    length = data.length - 4;
                    // Room is reserved for the maximum of 62 bytes per follow chunk, so the final
                    // length can be smaller than the buffer.
                    buffer = new byte[length + total * 62];
                    System.arraycopy(data, 4, buffer, 0, length);
                    lastIndex = 0;
                    invalid = false;
                    // A count of 0 means the packet is complete in this single chunk.
                    condResult = total > 0 ? false : true;
                }
                // Any rejected chunk wipes all reassembly state, so the sender must restart from a
                // first chunk.
                if(invalid)
                {
                    lastIndex = 0;
                    counter = 0;
                    total = 0;
                    type = 0;
                    buffer = null;
                    length = 0;
                    header[0] = 0;
                    header[1] = 0;
                    return 0;
                }
                if(condResult)
                {
                    lastIndex = 0;
                    // The listener runs while this codec's lock is held, so it must not block on
                    // another thread that is decoding through the same instance.
                    listener.onPacket(isAck(), getData());
                    return 3;
                } else
                {
                    return 2;
                }
            } else
            {
                return 0;
            }
        }
    }

    public byte[] encodeRequest(byte data[])
    {
        return encodePacket((byte)111, data, data.length);
    }

    /**
     * Builds a two-byte frame directly, without chunk headers; the first byte stays 0.
     */
    public byte[] encodePing()
    {
        byte result[] = new byte[2];
        result[1] = 110;
        return result;
    }

    private int counter;
    private int total;
    private byte type;
    /**
     * Sized in decodePacket from the first chunk's count; length tracks how much of it is filled.
     */
    private byte buffer[];
    private int length;
    private byte header[];
    /**
     * The expected follow-chunk index, kept separately by each PacketCodec instance.
     */
    private int lastIndex = 0;
    private PacketListener listener;

}
