/*
 * Codec contract in which decode takes an explicit size, so a buffer longer than the message can
 * be passed as it is.
 */
package app.codec;

import java.io.IOException;

/** Turns a wire channel's message of a type into bytes and back. */
public interface BinaryCodec {
    byte[] encode(int type, Object msg) throws IOException;

    /** Decodes the first size bytes of data. */
    Object decode(int type, byte[] data, int size) throws IOException;
}
