/*
 * Reads exact byte counts from a stream and packs the header's big-endian ints. writeHeader fills
 * bytes 0 to 16 of the given array: type at 0, id at 1, arg at 5, size at 9 and the check int at
 * 13.
 */
package app.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reading and writing of the wire's 17-byte packet header and its data. */
public final class StreamUtil {
    private StreamUtil() {
    }

    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        readFully(in, buffer, 0, buffer.length);
    }

    public static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        readFully(in, buffer, 0, length);
    }

    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        // read may return fewer bytes than asked, so the loop advances until length reaches 0. A
        // length of 0 returns at once.
        while (length > 0) {
            int read = in.read(buffer, offset, length);
            // A negative count means the stream ended before the bytes arrived.
            if (read < 0) {
                throw new EOFException("Peer disconnect");
            }
            offset += read;
            length -= read;
        }
    }

    /** The big-endian int at offset. */
    public static int readInt(byte[] buffer, int offset) {
        // Masking with 0xff stops a negative byte from sign-extending over the higher bytes. For
        // example, bytes 00 00 10 00 give 4096.
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        // >>> shifts in zeros, and each cast keeps only the low 8 bits.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /** Type, id, arg and size (big-endian), then the check int type ^ 0x4541524c. */
    public static void writeHeader(byte[] header, byte type, int id, int arg, int size) {
        header[0] = type;
        writeInt(header, 1, id);
        writeInt(header, 5, arg);
        writeInt(header, 9, size);
        // The byte type is sign-extended to int before the XOR; type 5 gives 0x45415249.
        writeInt(header, 13, type ^ 0x4541524c);
    }
}
