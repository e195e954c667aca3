/*
 * Hands out ByteBuffers from MessageQueue.obtain, clamping each size between minSize (4096 by
 * default) and MessageQueue.MAX_BUFFER_SIZE. allocate() sizes its buffer from the amount last
 * passed to setRequestedSize.
 */
package app.buffer;

import app.io.MessageQueue;

import java.nio.ByteBuffer;

public class BufferAllocator {
    final int maxSize = MessageQueue.MAX_BUFFER_SIZE;
    int requestedSize = 0;
    int minSize = 4096;

    public ByteBuffer allocate() {
        return allocateSized(requestedSize);
    }

    public ByteBuffer allocateSized(int desiredSize) {
        // The floor is applied first, then the ceiling. A desired 1000 with minSize 4096 becomes
        // 4096. If minSize were set above maxSize, maxSize wins.
        int actualSize = Math.min(Math.max(desiredSize, minSize), maxSize);
        return MessageQueue.obtain(actualSize);
    }

    public BufferAllocator setMinSize(int minSize) {
        this.minSize = Math.max(0, minSize);
        return this;
    }

    // Next allocation is sized at twice the amount last read.
    public void setRequestedSize(long requestedSize) {
        // The cast applies to requestedSize before the doubling, so the product is computed in
        // int. A value above half of Integer.MAX_VALUE wraps negative, and allocateSized then
        // raises it to minSize.
        this.requestedSize = (int) requestedSize * 2;
    }
}
