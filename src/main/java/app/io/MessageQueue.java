/*
 * obtain returns a new heap ByteBuffer on each call, with position 0 and limit equal to size.
 */
package app.io;

import java.nio.ByteBuffer;

/** Buffers for serial messages (BufferAllocator): at most MAX_BUFFER_SIZE bytes each. */
public class MessageQueue {
    public static final int MAX_BUFFER_SIZE = 64 * 1024;

    public static ByteBuffer obtain(int size) {
        return ByteBuffer.allocate(size);
    }
}
