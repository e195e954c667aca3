/*
 * Frames packets over one TCP socket and runs three threads of work around it: a receive loop that
 * reads and checks headers and rebuilds split packets, a send thread that drains a blocking queue
 * and writes headers and data, and the creating loop that handles connect, keep-alive, errors and
 * delivery. The receive side hands each finished packet to Listener.onPacket and then posts it to
 * the creating loop, where handlePacket runs keep-alive and connect logic or calls
 * onPacketHandled. Errors from either thread are posted to the creating loop, where onError
 * reports the first one and close stops everything. The volatile running flag, the send queue and
 * the Packet pools, locked on Packet.class, are shared across threads.
 */
package app.channel;

import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.ObjectTask;
import app.message.PooledEmptyArgs;
import app.message.PooledPair;
import app.message.PooledValue;
import app.message.PoolableObject;
import app.message.ReflectiveCall;
import app.message.UnaryRunner;

import app.util.IoUtils;
import app.util.Logger;

import android.net.TrafficStats;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Packet based wire over a TCP socket, shared by client and server.
 * </br> Every packet starts with a 17 byte header: type (1 byte), id, sub
 * type and data length (big-endian int each) and a check int
 * (type ^ {@link #MAGIC_CODE}), followed by at most
 * {@link Packet#MAX_PACKET_SIZE} data bytes. Bigger packets are sent as
 * split packets ({@link #MT_MSG_SPLIT}).
 * </br> Sending runs on its own thread, receiving on the receive loop, and
 * state changes (connected, error, received packets) on the loop that
 * created the wire.
 */
public class SocketWire {

    /**
     * <p>
     * Handle message signal.
     * </p>
     */
    public interface Listener {
        /**
         * <p>
         * connect succeed.
         * </p>
         * 
         * @param wire
         *            the {@link SocketWire} which connected
         */
        void onConnected(SocketWire wire);

        /**
         * <p>
         * connection error.
         * </p>
         * 
         * @param wire
         *            the {@link SocketWire} which got error.
         * @param code
         *            the error code, like {@link SocketWire#ERROR_CODE_CONNECTION} etc
         * @param desc
         *            the error description
         */
        void onError(SocketWire wire, int code, String desc);

        /**
         * <p>
         * Called on the send or receive thread for a packet that is sent or
         * received.
         * </p>
         * 
         * @param wire
         *            the wire which notify
         * @param packet
         *            the packet
         */
        void onPacket(SocketWire wire, Packet packet);
        
        /**
         * <p>
         * A received packet, delivered on the loop that created the wire.
         * </p>
         * 
         * @param wire
         *            the wire which notify
         * @param packet
         *            the packet received
         */
        void onPacketHandled(SocketWire wire, Packet packet);
    }

    /**
     * <p>
     * The option to make a wire.
     * </p>
     */
    static public class Options {
        /**
         * Used only to build debug log lines; a null formatter keeps the default PacketFormatter
         * set in the constructor.
         */
        public final Formatter formatter;
        /**
         * Zero disables TrafficStats tagging; any other value tags the socket and the connecting
         * or constructing thread.
         */
        public final int trafficTag;

        public Options(Formatter formatter, int trafficTag) {
            super();
            this.formatter = formatter;
            this.trafficTag = trafficTag;
        }
    }

    /**
     * <p>
     * Describe the packet.
     * </p>
     */
    public static interface Formatter {
        /**
         * <p>
         * Parse the packet to a string.
         * </p>
         * 
         * @param packet
         *            the packet which will be parse
         * @param attachment
         *            the packet append information
         * @return the packet formatted message
         */
        String format(Packet packet, Object attachment);
    }

    /**
     * Default formatter behind logPacket, turning a packet into one short line keyed on its type.
     */
    public static class PacketFormatter implements Formatter {

        /**
         * {@inheritDoc}
         */
        @Override
        public String format(Packet packet, Object attachment) {
            // Unknown types fall through to the final null, which logPacket turns into a "null
            // packet" line.
            if (packet == null) {
                return "null";
            } else {
                switch (packet.type) {
                case SocketWire.MT_CONNECT:
                    // A connect packet carries the wire version in id and the sender's max packet
                    // size in subType; receivePackets rejects anything but 1 and MAX_PACKET_SIZE.
                    return "connect{version:" + packet.id + ", maxPacketSize:" + packet.subType + "}";
                case SocketWire.MT_ERROR:
                    // Error packets put flag bits in id, the wire error code in subType and the
                    // text in data, as built by sendError.
                    return "error{"
                            + "flag:"
                            + SocketWire.describeFlags(packet.id)
                            + ", code:"
                            + SocketWire.describeErrorCode(packet.subType)
                            + ", detail:"
                            + (packet.data != null ? new String(packet.data)
                                    : null) + "}";
                case SocketWire.MT_KEEP_ALIVE:
                    return "keepAlive";
                case SocketWire.MT_KEEP_ALIVE_ACK:
                    return "keepAliveAck";
                case SocketWire.MT_MSG:
                    return "msg";
                case SocketWire.MT_MSG_SPLIT: {
                    if (packet.subType == Packet.SUB_TYPE_SPLIT_START) {
                        // For a split start the attachment must be the source Packet being split,
                        // or the cast fails.
                        Packet target = (Packet) attachment;
                        int major;
                        // Count and last piece size follow from the start piece carrying the 17
                        // byte inner header; for a 10000 byte source, minor = 10017 % 4096 = 1825
                        // and major = 10000 / 4096 + 1 = 3, matching pieces of 4079, 4096 and 1825
                        // data bytes.
                        int minor = (target.size + 17) % Packet.MAX_PACKET_SIZE;
                        if (minor == 0) {
                            major = target.size / Packet.MAX_PACKET_SIZE;
                            minor = Packet.MAX_PACKET_SIZE;
                        } else {
                            major = target.size / Packet.MAX_PACKET_SIZE + 1;
                        }
                        return "splitMsg{" + "id:" + packet.id + ", type:head"
                                + ", packet:" + format(target, null)
                                + ", size:" + target.size
                                + ", count:" + major
                                + ", lastSize:" + minor
                                + "}";
                    } else if (packet.subType == Packet.SUB_TYPE_SPLIT_BODY) {
                        return "splitMsg{" + "id:" + packet.id + ", type:body}";
                    } else {
                        return "splitMsg{" + "id:" + packet.id
                                + ", type:unknow-" + packet.subType
                                + "}";
                    }
                }
                default:
                    break;
                }
            }
            return null;
        }
        
    }

    /**
     * <p>
     * The wire packet data.
     * </p>
     */
    static public final class Packet {
        /**
         * Split subTypes: START marks the first piece, which holds the inner header, and BODY
         * marks every later piece.
         */
        public static final int SUB_TYPE_SPLIT_START = 0x01;
        public static final int SUB_TYPE_SPLIT_BODY = 0x02;
        /** the max package body data size */
        public static final int MAX_PACKET_SIZE = 1024 * 4;

        /**
         * Free list of MAX_PACKET_SIZE byte arrays used as a stack (push and pollFirst both work
         * at the front), capped at 50 and guarded by Packet.class.
         */
        static private LinkedList bufferPool = new LinkedList();
        /**
         * Head of the free Packet list, chained through nextInPool and guarded by Packet.class.
         */
        private static Packet pool;

        public byte type;
        public int id;
        public int subType;
        public int size;
        public byte[] data;
        /**
         * Start of this packet's bytes inside data; split pieces share the source's array and move
         * this offset forward.
         */
        public int offset;
        private Packet nextInPool;
        /**
         * Extra object passed to the formatter and checked by the send thread; cleared on recycle.
         */
        public Object attachment;
        /**
         * On a source packet being split, the outgoing split packet reused for each piece; it
         * becomes null once the last piece is taken.
         */
        private Packet splitParent;

        /**
         * Pops a pooled packet under the class lock or makes a new one, so any thread may call it.
         */
        public static Packet obtain() {
            Packet result = null;
            synchronized (Packet.class) {
                if (pool != null) {
                    result = pool;
                    pool = result.nextInPool;
                    result.nextInPool = null;
                }
            }
            if (result == null) {
                result = new Packet();
            } else {
                // Reused packets get their header fields cleared, but offset keeps its old value,
                // so code that sets data also sets offset, as setData and the receive path do.
                result.type = MT_UNKNOWN;
                result.id = 0;
                result.subType = 0;
                result.size = 0;
                result.data = null;
                result.splitParent = null;
            }
            return result;
        }

        /**
         * Hands out a pooled MAX_PACKET_SIZE array or a new one; receivePackets uses these for
         * unsplit payloads.
         */
        public static byte[] obtainBuffer() {
            byte[] result = null;
            synchronized (Packet.class) {
                result = (byte[]) bufferPool.pollFirst();
                if (result == null) {
                    result = new byte[MAX_PACKET_SIZE];
                }
            }
            return result;
        }

        /**
         * <p>
         * Some utils method.
         * </p>
         */
        public static Packet ofType(byte type) {
            Packet result = obtain();
            result.type = type;
            return result;
        }

        public static Packet ofTypeAndId(byte type, int id) {
            Packet result = obtain();
            result.type = type;
            result.id = id;
            return result;
        }

        public static Packet of(byte type, int id, int subType) {
            Packet result = obtain();
            result.type = type;
            result.id = id;
            result.subType = subType;
            return result;
        }

        /**
         * Advances the shared split packet to the next body piece of this source. Example: source
         * size 10000 at offset 0 starts with a piece of 4079; the first call moves to offset 4079
         * with size min(4096, 5921) = 4096, the second to offset 8175 with size 1825.
         */
        public Packet nextSplit() {
            if (splitParent == null) {
                // Calling this on a packet that was never split, or after its last piece, throws.
                throw new IllegalAccessError("Not start split!");
            }
            Packet parent = splitParent;
            parent.subType = SUB_TYPE_SPLIT_BODY;
            parent.offset = parent.offset + parent.size;
            parent.size = Math.min(MAX_PACKET_SIZE, size - (parent.offset - offset));
            // When the piece ends exactly at the source's end, splitParent is cleared; the send
            // thread reads that as "all pieces written".
            if (splitParent.offset - offset + splitParent.size == this.size) {
                splitParent = null;
            }
            return parent;
        }

        /**
         * Returns this packet to the pool and its data array to the buffer pool; the packet must
         * not be touched afterwards, since another thread can obtain it at once.
         */
        public void recycle() {
            if (splitParent != null) {
                splitParent.recycle();
                splitParent = null;
            }
            synchronized (Packet.class) {
                nextInPool = pool;
                pool = this;
                this.recycleBuffer(data);
                data = null;
                attachment = null;
            }
        }

        /**
         * Only arrays of exactly MAX_PACKET_SIZE are kept, so grown reassembly arrays and caller
         * arrays are dropped.
         */
        public void recycleBuffer(byte[] bytes) {
            if (bytes == null || bytes.length != Packet.MAX_PACKET_SIZE) {
                return;
            }
            synchronized (Packet.class) {
                if (bufferPool.size() < 50) {
                    bufferPool.push(bytes);
                }
            }
        }

        /**
         * Points the packet at the whole array; a null array leaves offset and size as they were.
         */
        public void setData(byte[] data) {
            this.data = data;
            if (data != null) {
                this.offset = 0;
                this.size = data.length;
            }
        }

        public void setAttachment(Object split) {
            attachment = split;
        }

        /**
         * Starts splitting a packet larger than MAX_PACKET_SIZE by making the START piece that
         * shares this packet's array; the send thread then calls nextSplit for each further piece.
         */
        public Packet split(int id) {
            if (size <= MAX_PACKET_SIZE) {
                throw new IllegalAccessError("Can't split small packet!");
            }
            Packet result = of(MT_MSG_SPLIT, id, SUB_TYPE_SPLIT_START);
            result.data = data;
            result.offset = offset;
            // The start piece is declared as MAX_PACKET_SIZE on the wire but holds 17 fewer data
            // bytes, since the inner header of the source takes those 17 bytes.
            result.size = Packet.MAX_PACKET_SIZE - 17;
            splitParent = result;
            return result;
        }
    }

    /**
     * Queue sentinel compared by identity; it is never written or recycled and ends the send loop.
     */
    private static final Packet EXIT_PACKET = new Packet();

    /**
     * Bit set in an error packet's id telling the peer and the own send thread to close the wire
     * after sending it.
     */
    public static final int FLAG_CLOSE_WIRE = 0x01;

    /**
     * Keep-alive timing in milliseconds: the interval is how long a client waits for an ack, and
     * the extension is added on the server and used as the client's pause between pings.
     */
    private static final long DEFAULT_KEEP_ALIVE = 5 * 1000;
    private static final long DEFAULT_KEEP_ALIVE_EXTENSION = 10 * 1000;

    /**
     * Every header is 17 bytes: type, id, subType, length and the check int.
     */
    private static final int MAX_HEADER_SIZE = (byte) 17;

    public static final byte MT_CONNECT = (byte) 0x01;
    public static final byte MT_ERROR = (byte) 0x06;
    public static final byte MT_KEEP_ALIVE = (byte) 0x02;
    public static final byte MT_KEEP_ALIVE_ACK = (byte) 0x03;
    public static final byte MT_MSG = (byte) 0x04;
    public static final byte MT_MSG_SPLIT = (byte) 0x05;
    public static final byte MT_UNKNOWN = 0;

    /**
     * The header check int is this value XOR the type byte; receivers compare against the same
     * expression.
     */
    private static final int MAGIC_CODE = 0x4541524c;
    private static final int MAX_PACKET_SIZE = Packet.MAX_PACKET_SIZE;

    /**
     * Reasons passed to Listener.onError; they are separate from the wire error code carried in an
     * error packet's subType.
     */
    public static final int ERROR_CODE_CONNECTION = 1;
    public static final int ERROR_CODE_KEEP_ALIVE = 2;
    public static final int ERROR_CODE_PEER_DISCONNECT = 3;
    public static final int ERROR_CODE_SELF_DISCONNECT = 4;
    public static final int ERROR_CODE_PROTOCOL = 5;

    private final Listener listener;
    private final boolean server;

    private final String tag;
    /**
     * Loop current when the wire was built; state changes, timers and close run here only.
     */
    private final MessageLoop taskLoop;
    /**
     * Unbounded queue feeding the send thread; enqueue adds to it only while running.
     */
    private final LinkedBlockingQueue sendQueue;
    private long keepAliveTimeout;
    private long keepAliveInterval;
    /**
     * Split reassembly state keyed by split id: the partly filled packet and its expected total
     * size, used only on the receive thread.
     */
    private SparseArray splitPackets;
    private SparseIntArray splitSizes;
    private Formatter formatter;
    /**
     * Source of split ids, advanced by nextPacketId on the send thread.
     */
    private int packetIdCounter;
    private Socket socket;
    private CancelableTask keepAliveTimer;
    /**
     * Server-side timer that fails the wire if no connect packet arrives within 3 seconds.
     */
    private CancelableTask connectTimer;
    private MessageLoop receiveLoop;
    private Thread receiveThread;
    /**
     * Volatile so the send and receive threads see close without locking.
     */
    private volatile boolean running;
    private String host;
    private int port;
    private int trafficTag;

    /**
     * Shared setup for both sides; it captures MessageLoop.current(), so the wire must be created
     * on a thread that has a loop.
     */
    private SocketWire(String tag, String host, int port,
            Listener listener, boolean server, Options options) {
        this.keepAliveInterval = DEFAULT_KEEP_ALIVE;
        this.keepAliveTimeout = DEFAULT_KEEP_ALIVE_EXTENSION;
        this.splitPackets = new SparseArray();
        this.splitSizes = new SparseIntArray();
        this.formatter = new PacketFormatter();

        this.tag = tag;
        this.host = host;
        this.port = port;
        this.taskLoop = MessageLoop.current();
        this.listener = listener;
        this.server = server;
        // Receive loop named after tag, host and port so its thread can be told apart in traces.
        this.receiveLoop = MessageLoop.newNamed(tag + "-receive-"
                + host + ":" + port);
        this.sendQueue = new LinkedBlockingQueue();
        if (options != null) {
            if (options.formatter != null) {
                this.formatter = options.formatter;
            }
            this.trafficTag = options.trafficTag;
        }
    }

    /**
     * Writes the 17 byte header big-endian into buff, which must be at least 17 bytes long: type
     * at 0, id at 1..4, subType at 5..8, length at 9..12, check int at 13..16.
     */
    private static void writeHeader(byte[] buff, byte type, int id,
            int subType, int length) {
        buff[0] = type;
        buff[1] = (byte) ((id >> 24) & 0xff);
        buff[2] = (byte) ((id >> 16) & 0xff);
        buff[3] = (byte) ((id >> 8) & 0xff);
        buff[4] = (byte) (id & 0xff);
        buff[5] = (byte) ((subType >> 24) & 0xff);
        buff[6] = (byte) ((subType >> 16) & 0xff);
        buff[7] = (byte) ((subType >> 8) & 0xff);
        buff[8] = (byte) (subType & 0xff);
        buff[9] = (byte) ((length >> 24) & 0xff);
        buff[10] = (byte) ((length >> 16) & 0xff);
        buff[11] = (byte) ((length >> 8) & 0xff);
        buff[12] = (byte) (length & 0xff);

        // The byte type is sign-extended before the XOR, and the receive side XORs the signed
        // header[0] the same way, so both sides agree for any type value.
        int crc = (MAGIC_CODE ^ type);
        buff[13] = (byte) ((crc >> 24) & 0xff);
        buff[14] = (byte) ((crc >> 16) & 0xff);
        buff[15] = (byte) ((crc >> 8) & 0xff);
        buff[16] = (byte) (crc & 0xff);
    }

    /**
     * Fills the whole buffer; false means the stream ended first.
     */
    public static boolean readFully(InputStream stream, byte[] buffer)
            throws IOException {
        return readFullyLength(stream, buffer, buffer.length);
    }

    /**
     * Loops over read until exactly length bytes land at the start of buffer, returning false on
     * end of stream; a length of 0 returns true after one empty read.
     */
    public static boolean readFullyLength(InputStream stream, byte[] buffer,
            int length) throws IOException {
        int bytesRead = 0;
        int offset = 0;
        do {
            bytesRead = stream.read(buffer, offset, length - offset);
            if (bytesRead == -1) {
                return false;
            }
            offset += bytesRead;
        } while (offset != length);
        return true;
    }

    /**
     * Same as readFullyLength but writes from dstOffset onward, which lets reassembly append a
     * body piece after the bytes already held.
     */
    public static boolean readFullyOffset(InputStream stream, byte[] buffer,
            int dstOffset,
            int length) throws IOException {
        int bytesRead = 0;
        int offset = 0;
        do {
            bytesRead = stream.read(buffer, dstOffset, length - offset);
            if (bytesRead == -1) {
                return false;
            }
            offset += bytesRead;
            dstOffset += bytesRead;
        } while (offset != length);
        return true;
    }

    /**
     * Turns an ERROR_CODE_ value into the short word used in log lines.
     */
    public static String describeReason(int reason) {
        String detail;
        switch (reason) {
        case ERROR_CODE_CONNECTION:
            detail = "connection";
            break;
        case ERROR_CODE_KEEP_ALIVE:
            detail = "keep-alive";
            break;
        case ERROR_CODE_PEER_DISCONNECT:
            detail = "peer-disconnect";
            break;
        case ERROR_CODE_SELF_DISCONNECT:
            detail = "self-disconnect";
            break;
        case ERROR_CODE_PROTOCOL:
            detail = "protocol";
            break;
        default:
            detail = "unknow-" + reason;
            break;
        }
        return detail;
    }

    /**
     * <p>
     * Do the receive message.
     * </p>
     */
    private void receivePackets(Socket socket) {
        // Blocking read loop that runs until end of stream, a protocol error or an IOException;
        // every exit path either posts an error or returns after close has closed the socket.
        if (!running) {
            return;
        }
        byte[] header = new byte[MAX_HEADER_SIZE];
        InputStream input = null;
        try {
            input = socket.getInputStream();
            while (true) {
                // End of stream before a full header means the peer closed, reported as a peer
                // disconnect on the task loop.
                if (!readFully(input, header)) {
                    closeSocket(socket);
                    taskLoop
                            .post(CallFactory
                                    .newBinaryTaskWithArgs(
                                            didErrorHandler,
                                            this,
                                            ERROR_CODE_PEER_DISCONNECT,
                                            "Peer disconnect"));
                    return;
                }

                // A wrong check int means the stream is out of step; sendError queues an error
                // packet and stops this loop.
                int crc = readInt(header, 13);
                if (crc != (MAGIC_CODE ^ header[0])) {
                    this.sendError(
                            "Packet magic error!"
                                    + crc
                                    + " vs "
                                    + (MAGIC_CODE ^ header[0]),
                            null);
                    return;
                }
                // Header fields are read big-endian at the offsets writeHeader uses.
                Packet packet = Packet.of(
                        header[0],
                        readInt(header, 1),
                        readInt(header, 5));
                packet.size = readInt(header, 9);
                // Caps every frame's declared size so a single read fits a pooled buffer; bigger
                // payloads must come as splits.
                if (packet.size > MAX_PACKET_SIZE) {
                    this.sendError(
                            "packet data size too big:"
                                    + packet.size
                                    + " vs "
                                    + MAX_PACKET_SIZE,
                            packet);
                    return;
                }
                // Split frames are consumed here and never reach the switch below; only a fully
                // rebuilt packet is delivered.
                if (packet.type == MT_MSG_SPLIT) {
                    if (packet.subType == Packet.SUB_TYPE_SPLIT_START) {
                        // The start piece is always declared as MAX_PACKET_SIZE: 17 bytes of inner
                        // header plus MAX_PACKET_SIZE - 17 data bytes.
                        if (packet.size != MAX_PACKET_SIZE) {
                            this.sendError(
                                    "Split packet length not "
                                            + MAX_PACKET_SIZE,
                                    packet);
                            return;
                        }
                        // Reads the inner header of the source packet, which comes right after the
                        // split header.
                        if (!readFully(input,
                                header)) {
                            closeSocket(socket);
                            taskLoop
                                    .post(CallFactory
                                            .newBinaryTaskWithArgs(
                                                    didErrorHandler,
                                                    this,
                                                    ERROR_CODE_PEER_DISCONNECT,
                                                    "Peer disconnect"));
                            return;
                        }
                        crc = readInt(header, 13);
                        if (crc != (MAGIC_CODE ^ header[0])) {
                            this.sendError(
                                    "Packet magic error2:"
                                            + crc
                                            + " vs "
                                            + (MAGIC_CODE ^ header[0]),
                                    packet);
                            return;
                        }
                        // The inner length is the full size of the source; it must at least cover
                        // the start piece's data.
                        int total = readInt(header, 9);
                        if (total < MAX_PACKET_SIZE - 17) {
                            this.sendError(
                                    "Split packet["
                                            + packet.id
                                            + "] invalid size:"
                                            + total,
                                    packet);
                            return;
                        }
                        // The rebuilt packet takes the inner header's type, id and subType, so
                        // listeners see it as the source packet.
                        Packet cache = Packet.of(
                                header[0],
                                readInt(header, 1),
                                readInt(header, 5));
                        // A fresh array, not a pooled one, because it grows toward the total size
                        // as body pieces arrive.
                        cache.data = new byte[MAX_PACKET_SIZE - 17];
                        if (!readFullyLength(input,
                                cache.data,
                                MAX_PACKET_SIZE - 17)) {
                            packet.recycle();
                            cache.recycle();
                            closeSocket(socket);
                            taskLoop
                                    .post(CallFactory
                                            .newBinaryTaskWithArgs(
                                                    didErrorHandler,
                                                    this,
                                                    ERROR_CODE_PEER_DISCONNECT,
                                                    "Peer disconnect"));
                            return;
                        }
                        if (Logger
                                .isLoggable(tag,
                                        Log.DEBUG)) {
                            logPacket(this,
                                    "receive s-packet",
                                    packet, cache);
                        }
                        cache.offset = 0;
                        cache.size = MAX_PACKET_SIZE - 17;
                        // Keyed by the split id from the outer header, which every body piece of
                        // this source repeats.
                        splitPackets.put(packet.id,
                                cache);
                        splitSizes.put(packet.id, total);
                    } else if (packet.subType == Packet.SUB_TYPE_SPLIT_BODY) {
                        // A body piece must follow a start piece with the same split id.
                        Packet cache = (Packet) splitPackets
                                .get(packet.id);
                        if (cache == null) {
                            this.sendError(
                                    "Split packet["
                                            + packet.id
                                            + "] not exist",
                                    packet);
                            return;
                        }
                        int total = splitSizes.get(packet.id);
                        // Rejects negative sizes and pieces that would run past the total
                        // announced in the start piece.
                        if (packet.size < 0 || total < cache.size
                                + packet.size) {
                            this.sendError(
                                    "Split packet["
                                            + packet.id
                                            + "] out of bound",
                                    packet);
                            return;
                        }
                        // Grows the array by doubling, clamped to the total. Example with total
                        // 10000: holding 4079 and adding 4096 gives max(8158, 8175) = 8175; then
                        // adding 1825 gives min(10000, max(16350, 10000)) = 10000.
                        if (cache.data.length < cache.size
                                + packet.size) {
                            cache.data = Arrays.copyOf(cache.data,
                                    Math.min(total, Math.max(
                                            cache.data.length * 2,
                                            cache.size + packet.size)));
                        }
                        if (!readFullyOffset(input,
                                cache.data,
                                cache.size,
                                packet.size)) {
                            packet.recycle();
                            cache.recycle();
                            closeSocket(socket);
                            taskLoop
                                    .post(CallFactory
                                            .newBinaryTaskWithArgs(
                                                    didErrorHandler,
                                                    this,
                                                    ERROR_CODE_PEER_DISCONNECT,
                                                    "Peer disconnect"));
                            return;
                        }
                        cache.size += packet.size;
                        if (Logger
                                .isLoggable(tag,
                                        Log.DEBUG)) {
                            logPacket(this,
                                    "receive s-packet",
                                    packet, cache);
                        }
                        // Once all bytes are in, the state is dropped and the packet takes the
                        // same delivery path as an unsplit one: onPacket here, then handlePacket
                        // on the task loop.
                        if (cache.size == total) {
                            splitPackets
                                    .remove(packet.id);
                            splitSizes.delete(packet.id);
                            if (listener != null) {
                                listener.onPacket(
                                        this, cache);
                            }
                            if (Logger
                                    .isLoggable(tag,
                                            Log.DEBUG)) {
                                logPacket(this,
                                        "receive big packet",
                                        cache,
                                        cache.attachment);
                            }
                            taskLoop
                                    .post(CallFactory
                                            .newUnaryTask(
                                                    didReceivePacketHandler,
                                                    this,
                                                    cache));
                        }
                    }
                    // The outer split header is only a carrier, so it goes back to the pool
                    // whatever piece it was.
                    packet.recycle();
                    continue;
                } else if (packet.size > 0) {
                    // Unsplit payloads fit a pooled MAX_PACKET_SIZE buffer because larger sizes
                    // were rejected above.
                    packet.data = Packet
                            .obtainBuffer();
                    packet.offset = 0;
                    if (!readFullyLength(input,
                            packet.data, packet.size)) {
                        packet.recycle();
                        closeSocket(socket);
                        taskLoop
                                .post(CallFactory
                                        .newBinaryTaskWithArgs(
                                                didErrorHandler,
                                                this,
                                                ERROR_CODE_PEER_DISCONNECT,
                                                "Peer disconnect"));
                        return;
                    }
                }
                switch (packet.type) {
                // Only the server accepts keep-alive pings; on a client one is a protocol error.
                case MT_KEEP_ALIVE:
                    // only clients send keep alive
                    if (!server) {
                        this.sendError("Server end send keep alive",
                                packet);
                        return;
                    }
                    // The ack is queued straight from the receive thread so the reply does not
                    // wait on the task loop.
                    enqueue(Packet
                            .ofType(MT_KEEP_ALIVE_ACK));
                    taskLoop
                            .post(CallFactory
                                    .newUnaryTask(
                                            didReceivePacketHandler,
                                            this,
                                            packet));
                    if (Logger
                            .isLoggable(tag,
                                    Log.DEBUG)) {
                        logPacket(this,
                                "receive packet",
                                packet, null);
                    }
                    break;
                case MT_CONNECT:
                    // Version 1 and an equal max packet size are required; a valid connect packet
                    // falls through to normal delivery and then cancels the connect timer in
                    // handlePacket.
                    if (packet.id != 1) {
                        this.sendError(
                                "Not support different wire version:"
                                        + packet.id
                                        + " vs 1",
                                packet);
                        return;
                    }
                    if (packet.subType != MAX_PACKET_SIZE) {
                        this.sendError(
                                "Not support different packet max size:"
                                        + packet.subType
                                        + " vs "
                                        + MAX_PACKET_SIZE,
                                packet);
                        return;
                    }
                    // don't break;
                default:
                    // onPacket runs on this receive thread before the packet is posted, so it sees
                    // every received packet in arrival order.
                    if (listener != null) {
                        listener.onPacket(this,
                                packet);
                    }
                    if (Logger
                            .isLoggable(tag,
                                    Log.DEBUG)) {
                        logPacket(this,
                                "receive packet",
                                packet,
                                packet.attachment);
                    }
                    taskLoop
                            .post(CallFactory
                                    .newUnaryTask(
                                            didReceivePacketHandler,
                                            this,
                                            packet));
                }
            }
        } catch (IOException e) {
        } finally {
            IoUtils.close(input);
        }
    }

    /**
     * Must run on the task loop; later calls do nothing because running is already false.
     */
    private void close() {
        checkLoop();
        if (!running) {
            return;
        }
        // Closing the socket ends the blocking read in the receive thread.
        this.closeSocket(this.socket);
        this.socket = null;
        // The exit sentinel is queued before running is cleared, because enqueue drops packets
        // once running is false and the send thread would keep waiting in take.
        enqueue(EXIT_PACKET);
        running = false;
        if (receiveLoop != null) {
            // The receive loop is asked to quit after pending work and the reference is dropped so
            // close cannot repeat it.
            receiveLoop.quitSafely();
            this.receiveLoop = null;
        }
        if (receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }
    }

    /**
     * Send thread body: takes packets in queue order, writes them and recycles them, until the
     * sentinel, a cleared running flag, an error packet with the close flag, or an IOException.
     */
    private void sendPackets(Socket socket) {
        if (!running) {
            return;
        }
        OutputStream output = null;
        try {
            try {
                output = socket.getOutputStream();
                LinkedBlockingQueue cacheQueue = this.sendQueue;
                byte[] header = new byte[MAX_HEADER_SIZE];
                Packet packet = null;
                while (true) {
                    try {
                        // An interrupt yields a null packet, which just retries unless running has
                        // been cleared.
                        packet = (Packet) cacheQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        packet = null;
                    }

                    if (packet == EXIT_PACKET) {
                        break;
                    }
                    // After close, anything still queued is recycled instead of written.
                    if (!running) {
                        if (packet != null) {
                            packet.recycle();
                        }
                        break;
                    }
                    if (packet == null) {
                        continue;
                    }
                    // Packets with an attachment but no data are reported to the listener before
                    // writing.
                    if(packet.data == null && packet.attachment != null) {
                        listener.onPacket(this, packet);
                    }
                    // Large packets go out one piece per pass of this loop, with the source put
                    // back on the queue between pieces.
                    if (packet.size > MAX_PACKET_SIZE) {
                        if (packet.splitParent == null) {
                            Packet source = packet;
                            // First pass: make the start piece with a fresh split id, then write
                            // the split header, the source's header and the first MAX_PACKET_SIZE
                            // - 17 data bytes.
                            packet = source.split(nextPacketId());
                            writeHeader(header, packet.type, packet.id,
                                    packet.subType, MAX_PACKET_SIZE);
                            output.write(header); // split head
                            writeHeader(header, source.type, source.id,
                                    source.subType, source.size);
                            output.write(header); // real head
                            output.write(packet.data, packet.offset, packet.size);
                            // The source goes to the back of the queue, so other packets may go
                            // out between its pieces; the receiver rebuilds by split id.
                            enqueue(source);
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "s-packet send", packet, source);
                            }
                            continue;
                        } else {
                            // Later passes: write the next body piece from the shared array.
                            Packet split = packet.nextSplit();
                            writeHeader(header, split.type, split.id,
                                    split.subType, split.size);
                            output.write(header);
                            output.write(split.data, split.offset,
                                    split.size);
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "s-packet send", split, packet);
                            }
                            // More pieces remain while splitParent is set, so the source is queued
                            // again; otherwise it is recycled.
                            if (packet.splitParent != null) {
                                enqueue(packet);
                                continue;
                            } else {
                                if (Logger.isLoggable(tag, Log.DEBUG)) {
                                    listener.onPacket(this, packet);
                                    logPacket(this, "big packet send", packet, packet.attachment);
                                }
                                packet.recycle();
                                continue;
                            }
                        }
                    } else {
                        // Packets up to MAX_PACKET_SIZE go out as one header plus their data bytes
                        // from offset.
                        writeHeader(header, packet.type, packet.id,
                                packet.subType, packet.size);
                        output.write(header);
                        if (packet.size > 0) {
                            output.write(packet.data, packet.offset,
                                    packet.size);
                        }
                    }
                    // On the send side, onPacket is called for normal packets only when debug
                    // logging is on for the tag.
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        listener.onPacket(this, packet);
                        logPacket(this, "packet send", packet,
                                packet.attachment);
                    }
                    // Tests bit 0x01 of an error packet's id, the same bit sendError sets as
                    // FLAG_CLOSE_WIRE, so the socket closes right after the error is written.
                    boolean closeWire = packet.type == MT_ERROR && (packet.id & Packet.SUB_TYPE_SPLIT_START) != 0;
                    packet.recycle();
                    if (closeWire) {
                        this.closeSocket(socket);
                        break;
                    }
                }
            } catch (IOException e) {
                // A write failure is reported as a connection error on the task loop, which then
                // closes the wire.
                taskLoop.post(CallFactory.newBinaryTaskWithArgs(
                        didErrorHandler, this, ERROR_CODE_CONNECTION,
                        e.getMessage()));
            }
        } finally {
            IoUtils.close(output);
        }
    }

    /**
     * <p>
     * Put a packet on the send queue.
     * </p>
     */
    private void enqueue(Packet packet) {
        // Drops the packet once the wire is not running; callers keep ownership of a dropped
        // packet.
        if (!running) {
            return;
        }
        try {
            this.sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new named thread running sendPackets on the given socket.
     */
    private void startSendThread(final Socket socket) {
        Thread sendThread = new Thread(tag + "-send-" + host + ":" + port) {
            @Override
            public void run() {
                sendPackets(socket);
            }
        };
        sendThread.start();
    }

    /**
     * Guards methods that touch loop-owned state; a call from any other loop throws
     * IllegalAccessError.
     */
    private void checkLoop() {
        if (MessageLoop.current() != taskLoop) {
            throw new IllegalAccessError(
                    "Can't access this method on wrong loop, should on "
                            + taskLoop + ", current is:" + MessageLoop.current());
        }
    }

    /**
     * Untags a tagged socket before closing it; failures while untagging are ignored.
     */
    private void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        if (trafficTag != 0) {
            try {
                TrafficStats.untagSocket(socket);
            } catch (SocketException e) {
            }
        }
        IoUtils.closeSocket(socket);
    }

    /**
     * <p>
     * will create a new Socket object to connect host, then receive on it.
     * </p>
     */
    private void connectTo(String host, int port) {
        // Client side: connects with a 3 second timeout, posts the connected socket to the task
        // loop, then keeps using the calling thread as the receive thread.
        if (!running) {
            return;
        }
        Socket socket = null;
        try {
            socket = new Socket();
            setNoDelay(socket);
            socket.connect(new InetSocketAddress(host, port), 3 * 1000);
            if (trafficTag != 0) {
                // The stats tag applies to the calling thread, which is the thread that goes on to
                // read from this socket.
                TrafficStats.setThreadStatsTag(trafficTag);
                try {
                    TrafficStats.tagSocket(socket);
                } catch (SocketException e) {
                }
            }
            // Connection is announced before reading starts, so handlePacket can only see packets
            // after onConnected has been posted.
            taskLoop.post(CallFactory
                    .newUnaryTask(didConnectedHandler, this, socket));
            receivePackets(socket);
        } catch (IOException e) {
            closeSocket(socket);
            taskLoop.post(CallFactory.newBinaryTaskWithArgs(
                    didErrorHandler, this, ERROR_CODE_CONNECTION,
                    e.getMessage()));
        }
    }

    /**
     * Runs on the task loop; if the wire was closed meanwhile the new socket is closed instead of
     * used.
     */
    private void onConnected(Socket socket) {
        if (!running) {
            this.closeSocket(socket);
            return;
        }
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] connect succeed!", "SocketWire",
                    host, port);
        }
        this.socket = socket;
        this.startSendThread(socket);
        // The send thread is already running here, so the listener may send from onConnected.
        listener.onConnected(this);
        // Clients start pinging right away; the ack restarts the cycle in handlePacket.
        scheduleKeepAlive();
    }

    /**
     * Runs on the task loop; only the first error while running reaches the listener, because
     * close clears running.
     */
    private void onError(Integer code, String detail) {
        if (!running) {
            return;
        }
        if (code == ERROR_CODE_SELF_DISCONNECT) {
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.debugFormat(tag, "%s[%s:%d] %s!",
                        "SocketWire", host, port, describeReason(code));
            }
        } else {
            if (Logger.isLoggable(tag, Log.WARN)) {
                Logger.warnFormat(tag, "%s[%s:%d] error[%s] - %s!",
                        "SocketWire", host, port, describeReason(code), detail);
            }
        }
        if (listener != null) {
            listener.onError(this, code, detail);
        }
        // The listener is told before the socket closes, and close throws if this runs off the
        // task loop.
        close();
    }

    /**
     * Runs on the task loop for every received packet that passed the receive checks.
     */
    private void handlePacket(Packet packet) {
        if (!running) {
            packet.recycle();
            return;
        }
        switch (packet.type) {
        // server
        case MT_CONNECT:
            // A valid connect packet ends the server's 3 second wait.
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }
            break;
        // client
        case MT_KEEP_ALIVE_ACK:
            if (server) {
                return;
            }
            // A client ack cancels the ack timeout and schedules the next ping after
            // keepAliveTimeout, 10 seconds by default.
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer = null;
            }
            taskLoop.postDelayed(CallFactory.newObjectTask(
                    keepAliveHandler, this), keepAliveTimeout);
            break;
            // server
        case MT_KEEP_ALIVE:
            if (!server) {
                return;
            }
            // Each ping restarts the server's deadline of interval plus extension, 15 seconds by
            // default.
            scheduleKeepAliveTimeout();
            break;
        default:
            // The packet is recycled right after onPacketHandled returns, so listeners must copy
            // what they want to keep.
            listener.onPacketHandled(this, packet);
            packet.recycle();
            break;
        }
    }

    /**
     * Fires when no connect packet came in time and reports it as a protocol error.
     */
    private void onConnectTimeout() {
        if (!running) {
            return;
        }
        connectTimer = null;
        onError(ERROR_CODE_PROTOCOL, "wait connect packet time out!");
    }

    /**
     * Shared by client and server: a client that got no ack, or a server that got no ping, fails
     * with a keep-alive error.
     */
    private void onKeepAliveTimeout() {
        keepAliveTimer = null;
        if (!running) {
            return;
        }
        onError(ERROR_CODE_KEEP_ALIVE, "wait keep alive time out:"
                + keepAliveInterval + " ms");
    }

    /**
     * Turns off Nagle's algorithm so small packets such as pings go out at once.
     */
    private static void setNoDelay(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a comma list of known flag names; flags 1 gives "close-wire" and 0 gives an empty
     * string.
     */
    public static String describeFlags(int flags) {
        StringBuilder builder = new StringBuilder();
        if ((flags & FLAG_CLOSE_WIRE) != 0) {
            builder.append("close-wire, ");
        }
        int len;
        if ((len = builder.length()) != 0) {
            // drop the trailing ", "
            builder.delete(len - 2, len);
        }
        return builder.toString();
    }

    /**
     * Names the wire error code in an error packet's subType, where 1 means protocol.
     */
    public static String describeErrorCode(int code) {
        switch (code) {
        case 1:
            return "protocol";
        default:
            return "unknow-" + code;
        }
    }

    /**
     * Big-endian read of four bytes starting at offset; for example bytes 00 00 10 00 give 4096.
     */
    public static int readInt(byte[] buff, int offset) {
        return (buff[offset + 3] & 0xff) | ((buff[offset + 2] & 0xff) << 8)
                | ((buff[offset + 1] & 0xff) << 16)
                | ((buff[offset] & 0xff) << 24);
    }

    /**
     * Synchronized so ids stay unique if several threads split; the int wraps to negative after
     * Integer.MAX_VALUE.
     */
    private synchronized int nextPacketId() {
        return this.packetIdCounter++;
    }

    /**
     * Client ping: queues a keep-alive and arms a timeout of keepAliveInterval that the ack must
     * cancel.
     */
    private void scheduleKeepAlive() {
        if (!running) {
            return;
        }
        Packet ping = Packet.ofType(MT_KEEP_ALIVE);
        try {
            this.sendQueue.put(ping);
        } catch (InterruptedException e) {
        }
        keepAliveTimer = CallFactory.newObjectTask(
                didWaitKeepAliveTimeoutHandler, this);
        this.taskLoop.postDelayed((ObjectTask) keepAliveTimer, keepAliveInterval);
    }

    /**
     * Server deadline: replaces any pending timer with one of interval plus extension, so only the
     * latest ping counts.
     */
    private void scheduleKeepAliveTimeout() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        keepAliveTimer = CallFactory.newObjectTask(
                didWaitKeepAliveTimeoutHandler, this);
        this.taskLoop.postDelayed((ObjectTask) keepAliveTimer, keepAliveInterval
                + keepAliveTimeout);
    }

    /**
     * Writes verbose log lines through the formatter; a multi-line description is split so every
     * line carries the wire's host, port and packet size.
     */
    private static void logPacket(SocketWire wire, String desc, Packet packet,
            Object detail) {
        String detailStr = wire.formatter.format(packet, detail);
        if (detailStr == null) {
            String logMsg = String.format(Locale.CHINA, "%s[%s:%d %-4d] %s: null packet!",
                    "SocketWire", wire.host, wire.port, packet.size, desc);
            Log.v(wire.tag, logMsg);
            return;
        }
        String[] details = detailStr.split("\n");
        if (details.length == 1) {
            String logMsg = String.format(Locale.CHINA, "%s[%s:%d %-4d] %s: %s",
                    "SocketWire", wire.host, wire.port, packet.size, desc, detailStr);
            Log.v(wire.tag, logMsg);
        } else {
            String logTitle = String.format(Locale.CHINA, "%s[%s:%d %-4d]",
                    "SocketWire", wire.host, wire.port, packet.size);
            Log.v(wire.tag, logTitle + " " + desc + " : " + details[0]);
            for (int i = 1; i < details.length; ++i) {
                Log.v(wire.tag, logTitle + "   " + details[i]);
            }
        }
    }

    /**
     * Queues a close-flagged protocol error packet for the peer, recycles the offending packet and
     * posts a protocol error, which closes the wire on the task loop.
     */
    private void sendError(String tip, Packet lastPacket) {
        // wire error code 1: protocol
        Packet packet = Packet
                .of(MT_ERROR, FLAG_CLOSE_WIRE, 1);
        packet.setData(tip.getBytes());
        enqueue(packet);
        if (lastPacket != null) {
            lastPacket.recycle();
        }
        taskLoop.post(CallFactory.newBinaryTaskWithArgs(
                didErrorHandler, this, ERROR_CODE_PROTOCOL, tip));
    }

    /**
     * <p>
     * client and server will do the same actions.
     * </p>
     */
    public void selfDisconnect() {
        // Goes through the same error path as real failures, so the listener gets onError with
        // SELF_DISCONNECT and then the wire closes; it must be called on the task loop.
        onError(ERROR_CODE_SELF_DISCONNECT, "Self disconnect");
    }

    /**
     * Queues a packet for the send thread, which takes ownership and recycles it once written;
     * sizes above MAX_PACKET_SIZE are split there.
     */
    public void send(Packet packet) {
        if (packet == null) {
            return;
        }
        // Data must end exactly at offset + size; for example a 100 byte array needs offset 0 and
        // size 100, as setData produces.
        if (packet.size > 0
                && (packet.data == null || packet.data.length != packet.offset
                        + packet.size)) {
            throw new IllegalArgumentException(
                    "packet data size not match!");
        }
        enqueue(packet);
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * Adapters that let CallFactory tasks call this wire's private methods; each casts the wire
     * and its pooled arguments. This one ends the connect wait.
     */
    private static final ObjectRunner didWaitConnectPacketTimeoutHandler = new ObjectRunner(
            SocketWire.class, "didWaitConnectPacketTimeout") {
        public Void call(SocketWire wire, PooledEmptyArgs data) {
            wire.onConnectTimeout();
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object wire, PooledEmptyArgs args) {
            return call((SocketWire) wire, args);
        }
    };

    /**
     * Runs connectTo with the host and boxed port from the pair, on whichever loop the task is
     * posted to.
     */
    private static final BinaryRunner connectHandler = new BinaryRunner(
            SocketWire.class, "connect") {
        public Void call(SocketWire wire, PooledPair pair) {
            wire.connectTo((String) pair.first, ReflectiveCall
                    .unboxInteger((Integer) pair.second));
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledPair) args);
        }
    };

    /**
     * Starts the server's receive loop on the accepted socket.
     */
    private static final UnaryRunner receivePacketHandler = new UnaryRunner(
            SocketWire.class, "receivePacket") {
        public Void call(SocketWire wire, PooledValue pair) {
            wire.receivePackets((Socket) pair.value);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledValue) args);
        }
    };

    /**
     * Carries each received packet from the receive thread to handlePacket on the task loop.
     */
    private static final UnaryRunner didReceivePacketHandler = new UnaryRunner(
            SocketWire.class, "didReceivePacket") {
        public Void call(SocketWire wire, PooledValue pair) {
            wire.handlePacket((Packet) pair.value);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledValue) args);
        }
    };

    /**
     * Carries a newly connected client socket to onConnected on the task loop.
     */
    private static final UnaryRunner didConnectedHandler = new UnaryRunner(
            SocketWire.class, "didConnected") {
        public Void call(SocketWire wire, PooledValue pair) {
            wire.onConnected((Socket) pair.value);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledValue) args);
        }
    };

    /**
     * Sends the next client ping after the pause that follows an ack.
     */
    private static final ObjectRunner keepAliveHandler = new ObjectRunner(
            SocketWire.class, "keepAlive") {
        public Void call(SocketWire wire, PooledEmptyArgs args) {
            wire.scheduleKeepAlive();
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object wire, PooledEmptyArgs args) {
            return call((SocketWire) wire, args);
        }
    };
    /**
     * Fires the keep-alive deadline for both client and server.
     */
    private static final ObjectRunner didWaitKeepAliveTimeoutHandler = new ObjectRunner(
            SocketWire.class, "didWaitKeepAliveTimeout") {
        public Void call(SocketWire wire, PooledEmptyArgs args) {
            wire.onKeepAliveTimeout();
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object wire, PooledEmptyArgs args) {
            return call((SocketWire) wire, args);
        }
    };
    /**
     * Carries an error code and text from any thread to onError on the task loop.
     */
    private static final BinaryRunner didErrorHandler = new BinaryRunner(
            SocketWire.class, "didError") {
        public Void call(SocketWire wire, PooledPair pair) {
            wire.onError((Integer) pair.first, (String) pair.second);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return call((SocketWire) wire, (PooledPair) args);
        }
    };

    /**
     * <p>
     * Server side wire for an accepted socket.
     * </p>
     */
    public SocketWire(String tag, Socket socket, Listener listener,
            Options options) {
        // Host and port are taken from the accepted socket's remote address and serve only for
        // naming threads and logs.
        this(tag, ((InetSocketAddress) socket.getRemoteSocketAddress())
                .getAddress().getHostAddress(),
                ((InetSocketAddress) socket.getRemoteSocketAddress()).getPort(),
                listener, true, options);
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] created - server!", "SocketWire",
                    host, port);
        }
        // Set before any thread starts, since the receive loop, the send thread and enqueue all
        // check it.
        running = true;
        setNoDelay(socket);

        if (trafficTag != 0) {
            TrafficStats.setThreadStatsTag(trafficTag);
            try {
                TrafficStats.tagSocket(socket);
            } catch (SocketException e) {
            }
        }

        // Reading runs on the named receive loop, not on the thread that builds the wire.
        receiveLoop.post(CallFactory.newUnaryTask(receivePacketHandler,
                this, socket));
        // The client has 3 seconds to send its connect packet, or the wire fails with a protocol
        // error.
        this.connectTimer = CallFactory.newObjectTask(
                didWaitConnectPacketTimeoutHandler, this);
        this.taskLoop.postDelayed((ObjectTask) connectTimer, 3 * 1000);
        startSendThread(socket);

        // Arms the first keep-alive deadline, which every incoming ping then pushes back.
        scheduleKeepAliveTimeout();
    }

}
