/*
 * Growable byte buffer that the reader thread fills from a transport and parsers consume from the
 * front. Valid bytes always occupy indexes 0 to size-1, because removals shift the remaining bytes
 * down. getData exposes the backing array itself, which may be longer than size and is replaced
 * when it grows.
 */
package serial;

public class ReceiveBuffer {
    private byte data[] = new byte[10];
    private int size;

    /**
     * Adds 100 spare bytes; for example, 8 stored bytes plus a 100-byte read need 108, so the new
     * array holds 208.
     */
    private void ensureCapacity(int newCapacity) {
        if (data.length < newCapacity) {
            newCapacity += 100;
            byte[] newData = new byte[newCapacity];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
    }

    public void discardFirst(int length) {
        removeRange(0, length);
    }

    public void removeRange(int offset, int len) {
        // A zero or negative length is a no-op even with a bad offset; otherwise the range must
        // lie within the valid bytes.
        if(len <= 0) {
            return;
        }
        if(offset < 0 || offset >= size || (offset + len) > size) {
            throw new IllegalArgumentException("wrong args, total: " + this.size
                    + ", requested offset: " + offset
                    + ", size: " + len);
        }

        int last = offset + len;
        if(last < size) {
            System.arraycopy(data, last, data, offset, size - last);
        }
        size -= len;
    }

    public int indexOf(byte target) {
        if (size < 0) {
            return -1;
        }

        byte[] elementData = data;
        for (int i = 0; i < size; i++) {
            if (target == elementData[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the start of the first full match, or -1. The outer bound size - sub.length keeps
     * the inner compare within valid bytes; for example, [1,2,3,2,3] searched for (2,3) gives 1.
     */
    public int indexOfSequence(byte... sub) {
        if(sub == null || sub.length == 0 || sub.length > size) {
            return -1;
        }
        byte first = sub[0];
        byte elementData[] = data;
        for (int i = 0; i <= size - sub.length; i++) {
            byte cur = elementData[i];
            if (cur != first) {
                continue;
            }
            // find first equal
            int len = sub.length;
            int idx = i;
            int j = 1;
            for (; j < len; j++) {
                if (sub[j] != elementData[++idx]) {
                    break;
                }
            }
            if (j >= len) {
                return i;
            }
        }
        return -1;
    }

    public byte[] getData() {
        return data;
    }

    public byte byteAt(int i) {
        return data[i];
    }

    public int getSize() {
        return size;
    }

    public byte[] copyRange(int offset, int len) {
        if(offset < 0 || offset >= size || len < 0 || (offset + len) > size) {
            throw new IllegalArgumentException("wrong args, total: " + this.size
                    + ", requested offset: " + offset
                    + ", size: " + len);
        }
        byte[] range = new byte[len];
        System.arraycopy(data, offset, range, 0, len);
        return range;
    }

    public byte[] takeFirst(int length) {
        return takeRange(0, length);
    }

    /**
     * Equivalent to copyRange followed by removeRange. Any call on an empty buffer throws, since
     * offset 0 is not below size 0.
     */
    public byte[] takeRange(int offset, int len) {
        if(offset < 0 || offset >= size || len < 0 || (offset + len) > size) {
            throw new IllegalArgumentException("wrong args, total: " + this.size
                    + ", requested offset: " + offset
                    + ", size: " + len);
        }
        byte[] range = new byte[len];
        System.arraycopy(data, offset, range, 0, len);

        int last = offset + len;
        if(last < size) {
            System.arraycopy(data, last, data, offset, size - last);
        }
        size -= len;
        return range;
    }

    /**
     * Reserves room for size more bytes, and the transport writes directly after the existing
     * data; a zero or negative read leaves size unchanged.
     */
    void readFrom(SerialTransport transport, int size, int timeout) throws SerialException {
        int total = this.size + size;
        ensureCapacity(total);
        int read = transport.read(data, this.size, size, timeout);
        if (read > 0) {
            this.size += read;
        }
    }
}
