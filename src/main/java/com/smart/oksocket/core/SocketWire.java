/*
 * Runs one framed TCP connection, either as a client that dials host:port or as a server that
 * wraps an already accepted socket, exchanging packets that each start with a 17-byte header.
 * Three threads share the work: a named receive loop connects and reads frames, a dedicated writer
 * thread drains sendQueue, and the MessageLoop that created the wire handles results, errors and
 * timers through posted runner tasks. The writer cuts payloads above 10240 bytes into a split head
 * and split bodies, and the reader reassembles them in splitPackets. The client opens with a
 * connect packet and then pings with keep-alives, which the server acks while timing out a silent
 * peer; the first error tears the wire down through onError and close().
 */
package com.smart.oksocket.core;

import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PooledEmptyArgs;
import app.message.PooledPair;
import app.message.PooledValue;
import app.message.ReflectiveCall;
import app.message.PoolableObject;
import app.message.UnaryRunner;

import android.net.TrafficStats;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.util.IoUtils;
import app.util.Logger;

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

public class SocketWire {

    private final String host;
    private final int port;
    /**
     * Unbounded FIFO shared by every thread that sends; only the writer thread takes from it, so
     * packets go out in the order they were queued.
     */
    private final LinkedBlockingQueue sendQueue;
    private final String tag;
    private final WireListener listener;
    private final MessageLoop mainLoop;
    private final boolean isServer;

    /**
     * Volatile because the receive and writer threads poll it to stop; the public constructors set
     * it true and close() sets it false.
     */
    private volatile boolean running;
    /**
     * Set by onConnected once a client connect succeeds; close() closes and clears it.
     */
    private Socket socket;
    /**
     * Named loop that runs connect() and the blocking read loop; close() quits it and nulls it.
     */
    private MessageLoop receiveLoop;
    /**
     * Milliseconds the client waits for a keep-alive ack before failing with CloseKeepAlive.
     */
    private final long keepAliveTimeout = 5000;
    /**
     * Pending keep-alive timeout on the main loop; cancelled when an ack or keep-alive arrives and
     * replaced by the next wait.
     */
    private CancelableTask keepAliveTimeoutHandle;

    /**
     * Milliseconds between a received ack and the client's next keep-alive; the server waits this
     * plus keepAliveTimeout (10000 + 5000 = 15000 ms) for each keep-alive.
     */
    private final long idleTimeout = 10000;

    /**
     * Partial reassembly buffers keyed by split id, touched only from the receive thread; an entry
     * lives from its split head until the last body fills it.
     */
    private final SparseArray splitPackets = new SparseArray<>();
    /**
     * Announced total payload size for each split id in splitPackets.
     */
    private final SparseIntArray splitSizes = new SparseIntArray();
    /**
     * Server-side timer that fails the wire if no connect packet arrives within 3000 ms.
     */
    private CancelableTask connectTimeoutHandle;
    /**
     * Source of split ids for outgoing big packets; read only through nextPacketId().
     */
    private int packetIdCounter;
    /**
     * Zero means sockets are not tagged for TrafficStats.
     */
    private int trafficStatsTag;
    private PacketFormatter formatter = new DefaultPacketFormatter();
    private Thread workerThread;


    /**
     * Client side: the wire starts running at once and dials on the receive loop, so the caller
     * gets the result later through onConnected or onError.
     */
    public SocketWire(String tag, String host, int port, WireListener listener, WireOptions options) {
        this(tag, host, port, listener, false, options);
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] created - client!", "SocketWire", host, port);
        }
        running = true;
        // Connecting on the receive loop keeps the blocking socket connect off the main loop; that
        // same task then stays in the read loop.
        receiveLoop.post(CallFactory.newBinaryTaskWithArgs(connectTask, this, host, port));
        // The handshake packet carries the wire version 1 in id and the max packet size in extra;
        // it is queued before any socket exists, so it is the first frame the writer sends once
        // onConnected starts it.
        Packet connectPacket = Packet.obtainFull(TypeConnect, 1, 10240);
        enqueue(connectPacket);
    }

    /**
     * Server side: the socket is already connected, so reading and writing start immediately and
     * the peer must send a valid connect packet within 3000 ms.
     */
    public SocketWire(String tag, Socket socket, WireListener listener, WireOptions options) {
        this(tag, ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress(), ((InetSocketAddress) socket.getRemoteSocketAddress()).getPort(), listener, true, options);
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] created - server!", "SocketWire", host, port);
        }
        running = true;
        setNoDelay(socket);
        // Tags the socket from the creating thread when options asked for a TrafficStats tag.
        if (this.trafficStatsTag != 0) {
            TrafficStats.setThreadStatsTag(trafficStatsTag);
            try {
                TrafficStats.tagSocket(socket);
            } catch (SocketException ignore) {
            }
        }
        receiveLoop.post(CallFactory.newUnaryTask(receiveTask, this, socket));
        // The handle is kept so handleReceived can cancel the timeout when the connect packet
        // arrives.
        CancelableTask cancelableTask = CallFactory.newObjectTask(connectTimeoutTask, this);
        connectTimeoutHandle = cancelableTask;
        mainLoop.postDelayed(cancelableTask, 3000);
        startWriteThread(socket);
        // Arms the first keep-alive wait (15000 ms), so a peer that connects but never pings is
        // dropped.
        waitKeepAlive();
    }

    /**
     * Captures the current MessageLoop as mainLoop, so the wire must be built on a thread that has
     * one; all listener callbacks except onPacket come back on it.
     */
    private SocketWire(String tag, String host, int port, WireListener listener, boolean isServer, WireOptions options) {
        this.tag = tag;
        this.host = host;
        this.port = port;
        this.mainLoop = MessageLoop.current();
        this.listener = listener;
        this.isServer = isServer;
        receiveLoop = ashy.earl.common.task.MessageLoop.newNamed(tag + "-receive-" + host + ":" + port);
        sendQueue = new LinkedBlockingQueue<>();
        if (options != null) {
            if (options.formatter != null) {
                formatter = options.formatter;
            }
            this.trafficStatsTag = options.trafficTag;
        }
    }

    /**
     * Routes through onError, so the listener sees CloseSelfDisconnect before close(); it must be
     * called on the loop that created the wire, since close() enforces that.
     */
    public void selfDisconnect() {
        onError(CloseSelfDisconnect, "Self disconnect");
    }

    /**
     * Produces the text logged for a packet; returning null logs "null packet!", and each line of
     * a multi-line result is logged separately.
     */
    public interface PacketFormatter {
        String format(Packet pack, Object msg);
    }

    /**
     * Describes each packet type in one line; for split heads msg must be the whole Packet being
     * carried, whose size gives the part count.
     */
    public static class DefaultPacketFormatter implements PacketFormatter {
        @Override
        public String format(Packet packet, Object msg) {
            if (packet == null) {
                return "null";
            }
            switch (packet.type) {
                // For connect packets id holds the wire version and extra the maximum packet size.
                case SocketWire.TypeConnect:
                    return "connect{" +
                            "version:" + packet.id +
                            ", maxPacketSize:" + packet.extra +
                            "}";
                case SocketWire.TypeMessage:
                    return "msg";
                case SocketWire.TypeKeepAlive:
                    return "keepAlive";
                case SocketWire.TypeKeepAliveAck:
                    return "keepAliveAck";
                // Error packets carry flags in id, an error code in extra and UTF text detail in
                // data.
                case SocketWire.TypeError:
                    return "error{" +
                            "flag:" + SocketWire.describeFlags(packet.id) +
                            ", code:" + SocketWire.describeCode(packet.extra) +
                            ", detail:" + (packet.data != null ? new String(packet.data) : null) +
                            "}";
                case TypeSplit: {
                    switch (packet.extra) {
                        case SplitHead: {
                            Packet head = (Packet) msg;
                            int size = head.size;
                            int lastSize = 10240;
                            int count;
                            // The head part also carries a 17-byte inner header, so the count
                            // works from size + 17; for size 25000, 25017 % 10240 = 4537, giving
                            // count 25000 / 10240 + 1 = 3 and lastSize 4537.
                            int remain = (size + 17) % 10240;
                            if (remain == 0) {
                                count = size / 10240;
                            } else {
                                count = size / 10240 + 1;
                                lastSize = remain;
                            }
                            return "splitMsg{" +
                                    "id:" + packet.id +
                                    ", type:head" +
                                    ", packet:" + format(head, null) +
                                    ", size:" + head.size +
                                    ", count:" + count +
                                    ", lastSize:" + lastSize +
                                    "}";
                        }
                        case SplitBody: {
                            return "splitMsg{" +
                                    "id:" + packet.id +
                                    ", type:body" +
                                    "}";
                        }
                        default: {
                            return "splitMsg{" +
                                    "id:" + packet.id +
                                    ", type:unknow-" + packet.extra +
                                    "}";
                        }
                    }
                }
                // Unknown types give null, which logPacket reports as a null packet.
                default:
                    return null;
            }
        }
    }

    /**
     * A null formatter keeps the DefaultPacketFormatter, and a trafficTag of 0 turns socket
     * tagging off.
     */
    public static class WireOptions {
        public final PacketFormatter formatter;
        public final int trafficTag;

        public WireOptions(PacketFormatter formatter, int trafficTag) {
            this.formatter = formatter;
            this.trafficTag = trafficTag;
        }
    }

    /**
     * onMessage, onConnected and onError run on the main loop; onPacket runs on the receive thread
     * for inbound packets and on the writer thread for outbound ones, so it must not assume the
     * main loop.
     */
    public interface WireListener {
        void onMessage(SocketWire wire, Packet packet);

        void onConnected(SocketWire wire);

        void onError(SocketWire wire, int errorCode, String message);

        void onPacket(SocketWire wire, Packet pack);
    }

    /**
     * Each runner adapts a pooled argument holder to one private method, so CallFactory can build
     * cancelable tasks bound to this wire and post them to a loop.
     */
    private static final ObjectRunner connectTimeoutTask = new ObjectRunner(SocketWire.class, "didWaitConnectPacketTimeout") {
        public Void call(SocketWire self, PooledEmptyArgs args) {
            self.onConnectTimeout();
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object self, PooledEmptyArgs args) {
            return call((SocketWire) self, args);
        }
    };
    /**
     * Unpacks the host and boxed port and runs connect() on the receive loop.
     */
    private static final BinaryRunner connectTask = new BinaryRunner(SocketWire.class, "connect") {
        public Void call(SocketWire self, PooledPair args) {
            self.connect((String) args.first, ReflectiveCall.unboxInteger((Integer) args.second));
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledPair) args);
        }
    };
    /**
     * Server entry point that runs the read loop on the receive loop thread.
     */
    private static final UnaryRunner receiveTask = new UnaryRunner(SocketWire.class, "receivePacket") {
        public Void call(SocketWire self, PooledValue arg1) {
            self.receiveLoop((Socket) arg1.value);
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledValue) args);
        }
    };
    /**
     * Carries a finished inbound packet from the receive thread to handleReceived on the main
     * loop.
     */
    private static final UnaryRunner receivedPacketTask = new UnaryRunner(SocketWire.class, "didReceivePacket") {
        public Void call(SocketWire self, PooledValue arg1) {
            self.handleReceived((Packet) arg1.value);
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledValue) args);
        }
    };
    private static final UnaryRunner connectedTask = new UnaryRunner(SocketWire.class, "didConnected") {
        public Void call(SocketWire self, PooledValue arg1) {
            self.onConnected((Socket) arg1.value);
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledValue) args);
        }
    };
    private static final ObjectRunner keepAliveTask = new ObjectRunner(SocketWire.class, "keepAlive") {
        public Void call(SocketWire self, PooledEmptyArgs args) {
            self.sendKeepAlive();
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object self, PooledEmptyArgs args) {
            return call((SocketWire) self, args);
        }
    };
    private static final ObjectRunner keepAliveTimeoutTask = new ObjectRunner(SocketWire.class, "didWaitKeepAliveTimeout") {
        public Void call(SocketWire self, PooledEmptyArgs args) {
            self.onKeepAliveTimeout();
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object self, PooledEmptyArgs args) {
            return call((SocketWire) self, args);
        }
    };
    /**
     * Delivers (cause, message) to onError on the main loop; every I/O-thread failure reports
     * through it.
     */
    private static final BinaryRunner errorTask = new BinaryRunner(SocketWire.class, "didError") {
        public Void call(SocketWire self, PooledPair args) {
            self.onError((Integer) args.first, (String) args.second);
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject args) {
            return call((SocketWire) self, (PooledPair) args);
        }
    };
    // Marker queued to stop the write loop.
    private static final Packet closePacket = new Packet();


    /**
     * Called from the receive thread when the peer breaks the protocol: it queues an error frame
     * for the peer, frees the offending packet and asks the main loop to close with CloseProtocol.
     */
    private void sendErrorPacket(String detail, Packet src) {
        // id 1 sets the close-wire flag, which makes the writer close the socket right after this
        // frame.
        Packet ret = Packet.obtainFull(TypeError, 1, ErrorProtocol);
        ret.setData(detail.getBytes());
        enqueue(ret);
        if (src != null) {
            src.recycle();
        }
        mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseProtocol, detail));
    }

    /**
     * Packets queued after close() are dropped silently; put() on the unbounded queue does not
     * block in practice.
     */
    private void enqueue(SocketWire.Packet packet) {
        if (!running) {
            return;
        }
        try {
            sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards methods that touch main-loop-only state such as timers and the socket field.
     */
    private void checkOnLoop() {
        if (MessageLoop.current() != mainLoop) {
            throw new IllegalAccessError("Can't access this method on wrong loop, should on " + mainLoop + ", current is:" + MessageLoop.current());
        }
    }

    // 17-byte header: type, id, extra, size (big-endian), then the magic xor type as a check word.
    private static void writeHeader(byte[] buffer, byte type, int id, int extra, int size) {
        buffer[0] = type;

        buffer[1] = (byte) ((id >> 24) & 0xFF);
        buffer[2] = (byte) ((id >> 16) & 0xFF);
        buffer[3] = (byte) ((id >> 8) & 0xFF);
        buffer[4] = (byte) (id & 0xFF);

        buffer[5] = (byte) ((extra >> 24) & 0xFF);
        buffer[6] = (byte) ((extra >> 16) & 0xFF);
        buffer[7] = (byte) ((extra >> 8) & 0xFF);
        buffer[8] = (byte) (extra & 0xFF);

        buffer[9] = (byte) ((size >> 24) & 0xFF);
        buffer[10] = (byte) ((size >> 16) & 0xFF);
        buffer[11] = (byte) ((size >> 8) & 0xFF);
        buffer[12] = (byte) (size & 0xFF);

        final int MAGIC = 0x4541524c;
        // The type byte is sign-extended before the XOR; receiveLoop computes the same expression,
        // so both ends agree for any type value.
        int magic = MAGIC ^ buffer[0];
        buffer[13] = (byte) ((magic >> 24) & 0xFF);
        buffer[14] = (byte) ((magic >> 16) & 0xFF);
        buffer[15] = (byte) ((magic >> 8) & 0xFF);
        buffer[16] = (byte) (magic & 0xFF);
    }

    /**
     * Untags before closing when tagging is on, mirroring the tagSocket calls; a null socket is
     * ignored.
     */
    private void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        if (trafficStatsTag != 0) {
            try {
                TrafficStats.untagSocket(socket);
            } catch (SocketException ignore) {
            }
        }
        IoUtils.closeSocketQuietly(socket);
    }

    public String getHost() {
        return host;
    }

    public int getPort2() {
        return port;
    }

    /**
     * Wire values of the header's type byte; both ends must use the same numbers.
     */
    public static final byte TypeConnect = 1;
    public static final byte TypeKeepAlive = 2;
    public static final byte TypeKeepAliveAck = 3;
    public static final byte TypeMessage = 4;
    public static final byte TypeSplit = 5;
    public static final byte TypeError = 6;

    /**
     * Split subtypes travel in the extra field of a TypeSplit header.
     */
    public static final int SplitHead = 1;
    public static final int SplitBody = 2;

    /**
     * Causes passed as errorCode to WireListener.onError and named by describeCause.
     */
    public static final int CloseConnect = 1;
    public static final int CloseKeepAlive = 1 << 1;
    public static final int CloseSelfDisconnect = 1 << 2;
    public static final int CloseRemoteDisconnect = 3;
    public static final int CloseProtocol = 5;

    /**
     * Code placed in the extra field of an error packet.
     */
    public static final int ErrorProtocol = 1;

    /**
     * At once the largest frame payload, the size of pooled buffers and the max size exchanged in
     * the connect handshake.
     */
    private static final int DefaultMaxPacketData = 10240;

    /**
     * Pooled frame descriptor: type, id, extra and size mirror the header, while data, offset and
     * size give the payload slice to write or the bytes read.
     */
    public static final class Packet {
        /**
         * Head of a shared free list linked through poolNext and guarded by the Packet.class lock.
         */
        private static Packet pool;

        public byte type;
        public int id;
        public int extra;
        public int size;
        public byte[] data;
        private Packet poolNext;
        /**
         * On a big outgoing packet, the split part currently being walked; null before split() and
         * after the last part.
         */
        private Packet splitHead;
        public int offset;
        /**
         * Arbitrary object riding with the packet; outbound packets with an attachment and no data
         * are handed to listener.onPacket before writing.
         */
        public Object attachment;

        /**
         * Reuses a pooled packet when one exists, clearing the header fields, data and split
         * state; otherwise allocates a new one.
         */
        public static Packet obtain() {
            Packet packet = null;
            synchronized (Packet.class) {
                if (pool != null) {
                    packet = pool;
                    pool = pool.poolNext;
                    packet.poolNext = null;
                }
            }
            if (packet == null) {
                packet = new Packet();
            } else {
                packet.type = 0;
                packet.id = 0;
                packet.extra = 0;
                packet.size = 0;
                packet.data = null;
                packet.splitHead = null;
            }
            return packet;
        }

        public static Packet obtainOfType(byte type) {
            Packet packet = obtain();
            packet.type = type;
            return packet;
        }

        public static Packet obtainWithId(byte type, int id) {
            Packet packet = obtain();
            packet.type = type;
            packet.id = id;
            return packet;
        }

        public static Packet obtainFull(byte type, int id, int extra) {
            Packet packet = obtain();
            packet.type = type;
            packet.id = id;
            packet.extra = extra;
            return packet;
        }

        private static LinkedList bufferPool = new LinkedList();

        /**
         * Hands out a 10240-byte array, reusing one from the buffer pool when available; contents
         * are not cleared.
         */
        public static byte[] obtainBuffer() {
            byte[] buffer;
            synchronized (Packet.class) {
                buffer = (byte[]) bufferPool.pollFirst();
            }
            if (buffer == null) {
                buffer = new byte[DefaultMaxPacketData];
            }
            return buffer;
        }

        /**
         * Advances the split cursor: the first call turns the head into a body part, and each call
         * moves offset past the previous part and sizes the next one to at most 10240 bytes.
         */
        public Packet nextSplit() {
            if (splitHead == null) {
                throw new IllegalAccessError("Not start split!");
            }
            Packet split = splitHead;
            splitHead.extra = SplitBody;
            splitHead.offset += splitHead.size;
            // Example for size 25000: the head covers 10223 bytes, the next call gives min(10240,
            // 14777) = 10240, the last gives min(10240, 4537) = 4537.
            splitHead.size = Math.min(DefaultMaxPacketData, size - (splitHead.offset - offset));
            // Once the parts reach the packet's full size the cursor is cleared, which tells
            // writeLoop this was the last part.
            if ((splitHead.offset - offset) + splitHead.size == size) {
                splitHead = null;
            }
            return split;
        }

        /**
         * Returns the packet and any split cursor to the pool and offers its data array to the
         * buffer pool, so a caller must not use the packet or its data afterwards.
         */
        public void recycle() {
            if (splitHead != null) {
                splitHead.recycle();
                splitHead = null;
            }
            synchronized (Packet.class) {
                poolNext = pool;
                pool = this;
                recycleBuffer(data);
                data = null;
                attachment = null;
            }
        }

        /**
         * Keeps at most 50 spare arrays, and only ones of exactly 10240 bytes, so arrays of other
         * sizes are left to the garbage collector.
         */
        public void recycleBuffer(byte[] buffer) {
            if (buffer == null || buffer.length != DefaultMaxPacketData) {
                return;
            }
            synchronized (Packet.class) {
                if (bufferPool.size() < 50) {
                    bufferPool.push(buffer);
                }
            }
        }

        /**
         * Makes the whole array the payload by resetting offset to 0 and size to its length; null
         * data leaves offset and size unchanged.
         */
        public void setData(byte[] data) {
            this.data = data;
            if (data != null) {
                this.offset = 0;
                this.size = data.length;
            }
        }

        public void setAttachment(Object attachment) {
            this.attachment = attachment;

        }

        /**
         * Starts splitting a packet larger than 10240 bytes and returns the head part, which
         * shares this packet's data array.
         */
        public Packet split(int id) {
            if (this.size <= DefaultMaxPacketData) {
                throw new IllegalAccessError("Can't split small packet!");
            }
            SocketWire.Packet split = SocketWire.Packet.obtainFull(SocketWire.TypeSplit, id, 1);
            split.data = this.data;
            split.offset = this.offset;
            // The head frame's 10240-byte payload also holds the inner 17-byte header of the
            // original packet, leaving 10223 data bytes.
            split.size = DefaultMaxPacketData - 17;
            splitHead = split;
            return split;
        }

    }

    /**
     * Blocking read loop on the receive thread: it reads a header, validates it, reads the
     * payload, and hands each complete packet to listener.onPacket and then to the main loop; it
     * ends on end of stream, I/O error or protocol error.
     */
    private void receiveLoop(Socket socket) {
        if (!running) {
            return;
        }
        int headerSize = 17;
        byte[] buffer = new byte[headerSize];

        InputStream is = null;
        try {
            is = socket.getInputStream();
            while (true) {
                // End of stream before a full header means the peer closed; that is reported as a
                // remote disconnect rather than an error.
                if (!readFully(is, buffer)) {
                    closeSocket(socket);
                    mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseRemoteDisconnect, "Peer disconnect"));
                    break;
                }
                // The last four header bytes must equal the magic constant XORed with the type
                // byte, a cheap check that the stream is still aligned on frame boundaries.
                int flag = readInt(buffer, headerSize - 4);
                if (flag != (0x4541524c ^ buffer[0])) {
                    sendErrorPacket("Packet magic error!" + flag + " vs " + (buffer[0] ^ 0x4541524c), null);
                    break;
                }
                Packet packet = Packet.obtainFull(buffer[0], readInt(buffer, 1), readInt(buffer, 5));
                packet.size = readInt(buffer, 9);
                // Any single frame larger than 10240 bytes is a protocol error, so the payload
                // buffers below never need to hold more.
                if (packet.size > DefaultMaxPacketData) {
                    sendErrorPacket("packet data size too big:" + packet.size + " vs " + DefaultMaxPacketData, packet);
                    break;
                }
                // Split frames are handled apart from normal ones: their payload is copied into
                // the reassembly buffer, and the split header packet itself is recycled after the
                // switch.
                if (packet.type == TypeSplit) {
                    switch (packet.extra) {
                        case SplitHead: {
                            // A split head must be exactly 10240 bytes: the 17-byte inner header
                            // plus 10223 data bytes.
                            if (packet.size != DefaultMaxPacketData) {
                                sendErrorPacket("Split packet length not " + DefaultMaxPacketData, packet);
                                return;
                            }
                            if (!readFully(is, buffer)) {
                                closeSocket(socket);
                                mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseRemoteDisconnect, "Peer disconnect"));
                                return;
                            }
                            flag = readInt(buffer, headerSize - 4);
                            if (flag != (0x4541524c ^ buffer[0])) {
                                sendErrorPacket("Packet magic error2:" + flag + " vs " + (0x4541524c ^ buffer[0]), packet);
                                return;
                            }
                            // The inner header's size is the total size of the original packet,
                            // which must be above 10240 or it would not have been split.
                            int totalSize = readInt(buffer, 9);
                            if (totalSize <= DefaultMaxPacketData) {
                                sendErrorPacket("Split packet total size invalid:" + totalSize, packet);
                                return;
                            }
                            // The reassembled packet takes type, id and extra from the inner
                            // header, so the listener sees it as the original packet.
                            Packet pdata = Packet.obtainFull(buffer[0], readInt(buffer, 1), readInt(buffer, 5));
                            // The buffer grows as the parts arrive, up to the announced total size.
                            pdata.data = new byte[DefaultMaxPacketData - headerSize];
                            if (!readExactly(is, pdata.data, DefaultMaxPacketData - headerSize)) {
                                packet.recycle();
                                pdata.recycle();
                                closeSocket(socket);
                                mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseRemoteDisconnect, "Peer disconnect"));
                                return;
                            }
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "receive s-packet", packet, pdata);
                            }
                            pdata.offset = 0;
                            pdata.size = DefaultMaxPacketData - headerSize;
                            // Stores by the split id from the outer header, which the following
                            // bodies repeat.
                            splitPackets.put(packet.id, pdata);
                            splitSizes.put(packet.id, totalSize);
                            break;
                        }
                        case SplitBody: {
                            Packet pdata = (Packet) splitPackets.get(packet.id);
                            if (pdata == null) {
                                sendErrorPacket("Split packet[" + packet.id + "] not exist", packet);
                                return;
                            }
                            int totalSize = splitSizes.get(packet.id);
                            // Rejects a body that would push the assembled size past the announced
                            // total.
                            if (totalSize < pdata.size + packet.size) {
                                sendErrorPacket("Split packet[" + packet.id + "] out of bound", packet);
                                return;
                            }
                            if (pdata.data.length < pdata.size + packet.size) {
                                // Grows by doubling but never past the total: for 25000 bytes,
                                // 10223 grows to min(25000, max(20446, 20463)) = 20463, then to
                                // min(25000, max(40926, 25000)) = 25000.
                                pdata.data = Arrays.copyOf(pdata.data, Math.min(totalSize, Math.max(pdata.data.length * 2, pdata.size + packet.size)));
                            }
                            // Appends the body bytes right after the bytes already assembled.
                            if (!readExactlyAt(is, pdata.data, pdata.size, packet.size)) {
                                packet.recycle();
                                pdata.recycle();
                                closeSocket(socket);
                                mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseRemoteDisconnect, "Peer disconnect"));
                                return;
                            }
                            pdata.size += packet.size;
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "receive s-packet", packet, pdata);
                            }
                            // Keeps collecting until the assembled size equals the announced
                            // total.
                            if (pdata.size != totalSize) {
                                break;
                            }
                            // The assembled packet is complete; the body header is recycled below.
                            splitPackets.remove(packet.id);
                            splitSizes.delete(packet.id);
                            // onPacket runs first, so whatever the listener attaches is what gets
                            // logged and delivered to the main loop.
                            if (listener != null) {
                                listener.onPacket(this, pdata);
                            }

                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "receive big packet", pdata, pdata.attachment);
                            }
                            mainLoop.post(CallFactory.newUnaryTask(receivedPacketTask, this, pdata));
                            break;
                        }
                    }
                    packet.recycle();
                    continue;
                }

                // Normal payloads fit in a pooled 10240-byte buffer because of the size check
                // above; zero-size packets keep null data.
                if (packet.size > 0) {
                    packet.data = Packet.obtainBuffer();
                    packet.offset = 0;
                    if (!readExactly(is, packet.data, packet.size)) {
                        packet.recycle();
                        closeSocket(socket);
                        mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseRemoteDisconnect, "Peer disconnect"));
                        break;
                    }
                }

                switch (packet.type) {
                    case TypeKeepAlive:
                        // Only a server accepts keep-alives; a client receiving one treats it as a
                        // protocol error.
                        if (!isServer) {
                            sendErrorPacket("Server end send keep alive", packet);
                            return;
                        }
                        // The ack is queued straight from the receive thread, so its timing does
                        // not depend on how busy the main loop is.
                        Packet ack = Packet.obtainOfType(TypeKeepAliveAck);
                        enqueue(ack);
                        ack = null;
                        mainLoop.post(CallFactory.newUnaryTask(receivedPacketTask, this, packet));
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "receive packet", packet, null);
                        }
                        break;
                    // Checks the connect handshake's version and max packet size, then falls
                    // through so a valid connect is delivered like any other packet.
                    case TypeConnect:
                        if (packet.id != 1) {
                            sendErrorPacket("Not support different wire version:" + packet.id + " vs " + 1, packet);
                            return;
                        }
                        if (packet.extra != DefaultMaxPacketData) {
                            sendErrorPacket("Not support different packet max size:" + packet.extra + " vs " + DefaultMaxPacketData, packet);
                            return;
                        }
                    default:
                        if (listener != null) {
                            listener.onPacket(this, packet);
                        }
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "receive packet", packet, packet.attachment);
                        }
                        // Ownership passes to the main loop, where handleReceived processes the
                        // packet.
                        mainLoop.post(CallFactory.newUnaryTask(receivedPacketTask, this, packet));
                        break;
                }
            }
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Fills the whole array; false means the stream ended before it was full.
     */
    public static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        return readExactly(in, buffer, buffer.length);
    }

    /**
     * Loops because read() may return fewer bytes than asked; a stream that ends mid-way returns
     * false and the partly filled buffer must be discarded.
     */
    public static boolean readExactly(InputStream in, byte[] buffer, int count) throws IOException {
        int have = 0;
        while (true) {
            int given = in.read(buffer, have, count - have);
            if (given == -1) {
                return false;
            }
            have += given;
            if (have == count) {
                return true;
            }
        }
    }

    /**
     * Same as readExactly but writes from pos onward, which lets split bodies be appended to a
     * growing buffer.
     */
    public static boolean readExactlyAt(InputStream in, byte[] buffer, int pos, int count) throws IOException {
        int have = 0;
        while (true) {
            int given = in.read(buffer, pos, count - have);
            if (given == -1) {
                return false;
            }
            have += given;
            pos += given;
            if (have == count) {
                return true;
            }
        }
    }

    /**
     * Idempotent teardown on the main loop: closing the socket unblocks the I/O threads, and the
     * close marker is queued while running is still true, because enqueue drops packets once
     * running is false.
     */
    private void close() {
        checkOnLoop();
        if (!running) {
            return;
        }
        closeSocket(socket);
        socket = null;
        enqueue(closePacket);
        running = false;
        if (receiveLoop != null) {
            receiveLoop.quitSafely();
            receiveLoop = null;
        }
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    /**
     * Writer thread body: it takes packets in order, writes header and payload, splits big packets
     * across queue turns, and stops on the close marker, on running going false, or after writing
     * an error frame flagged close-wire.
     */
    private void writeLoop(Socket socket) {
        if (!running) {
            return;
        }
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            LinkedBlockingQueue queue = sendQueue;
            int headerSize = 17;
            byte[] header = new byte[headerSize];
            for (; ; ) {
                Packet packet = null;
                try {
                    // An interrupt leaves packet null; if running is still true the loop simply
                    // waits again.
                    packet = (Packet) queue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (packet == closePacket) {
                    return;
                }
                if (!running) {
                    if (packet != null) {
                        packet.recycle();
                    }
                    return;
                }
                if (packet == null) {
                    continue;
                }
                // Lets the listener act on a packet that carries only an attachment; this runs
                // before the size and data are read below, so what the listener sets there is what
                // gets written.
                if (packet.data == null && packet.attachment != null) {
                    listener.onPacket(this, packet);
                }

                // Re-queuing the packet after each part lets other queued packets interleave with
                // the parts of a big one.
                if (packet.size > DefaultMaxPacketData) {
                    // Big packets go out one part per queue turn and are re-queued until all parts are sent.
                    if (packet.splitHead == null) {
                        // The split id comes from nextPacketId(), so concurrent big packets get
                        // distinct reassembly slots on the peer.
                        Packet head = packet.split(nextPacketId());
                        writeHeader(header, head.type, head.id, head.extra, DefaultMaxPacketData);
                        out.write(header);
                        // The inner header carries the original type, id, extra and full size,
                        // which the receiver uses as the reassembled packet's header.
                        writeHeader(header, packet.type, packet.id, packet.extra, packet.size);
                        out.write(header);
                        out.write(head.data, head.offset, head.size);
                        enqueue(packet);
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "s-packet send", head, packet);
                        }
                        head = null;
                        packet = null;
                        continue;
                    } else {
                        // nextSplit() returns the same split object with updated offset and size
                        // on each turn.
                        Packet split = packet.nextSplit();
                        writeHeader(header, split.type, split.id, split.extra, split.size);
                        out.write(header);
                        out.write(split.data, split.offset, split.size);
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "s-packet send", split, packet);
                        }
                        // A non-null cursor means more parts remain, so the packet goes back to
                        // the end of the queue.
                        if (packet.splitHead != null) {
                            enqueue(packet);
                            split = null;
                            packet = null;
                            continue;
                        }
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            listener.onPacket(this, packet);
                            logPacket(this, "big packet send", packet, packet.attachment);
                        }
                        split = null;
                        packet.recycle();
                        packet = null;
                        continue;
                    }
                }
                int size = packet.size;
                writeHeader(header, packet.type, packet.id, packet.extra, size);
                out.write(header);
                if (packet.size > 0) {
                    out.write(packet.data, packet.offset, packet.size);
                }
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    listener.onPacket(this, packet);
                    logPacket(this, "packet send", packet, packet.attachment);
                }
                // Bit 1 of an error packet's id is the close-wire flag; the socket is closed right
                // after writing such a frame so the peer sees the error before the disconnect.
                boolean closeWire = packet.type == TypeError && (packet.id & 1) != 0;
                packet.recycle();
                if (closeWire) {
                    {
                        closeSocket(socket);
                        return;
                    }
                }
                packet = null;
            }
        } catch (IOException e) {
            mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseConnect, e.getMessage()));
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * The payload must run exactly to the end of its array (data.length == offset + size), or
     * IllegalArgumentException is thrown; ownership passes to the wire, which recycles the packet
     * after writing it.
     */
    public void send(Packet packet) {
        if (packet == null) {
            return;
        }
        if (packet.size > 0 && (packet.data == null || packet.data.length != packet.offset + packet.size)) {
            throw new IllegalArgumentException("packet data size not match!");
        }
        enqueue(packet);
    }

    /**
     * Each call starts a new writer thread named after the tag and endpoint; all writers share
     * sendQueue.
     */
    private void startWriteThread(Socket socket) {
        new Thread(tag + "-send-" + host + ":" + port) {
            @Override
            public void run() {
                writeLoop(socket);
            }
        }.start();
    }

    /**
     * Runs on the receive loop: on success it reports the socket to the main loop and then keeps
     * this thread in the read loop for the life of the connection.
     */
    private void connect(String host, int port) {
        if (!running) {
            return;
        }
        Socket socket = null;
        try {
            socket = new Socket();
            setNoDelay(socket);
            // A 3000 ms connect timeout surfaces as an IOException and is reported as
            // CloseConnect.
            socket.connect(new InetSocketAddress(host, port), 3000);

            if (this.trafficStatsTag != 0) {
                TrafficStats.setThreadStatsTag(trafficStatsTag);
                try {
                    TrafficStats.tagSocket(socket);
                } catch (SocketException ignore) {
                }
            }

            // Posted before reading starts, so the main loop starts the writer and the keep-alive
            // cycle while this thread begins reading.
            mainLoop.post(CallFactory.newUnaryTask(connectedTask, this, socket));

            receiveLoop(socket);
        } catch (IOException e) {
            closeSocket(socket);
            mainLoop.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, CloseConnect, e.getMessage()));
        }
    }

    /**
     * Disables Nagle's algorithm so small frames such as keep-alives leave without delay; failure
     * is only printed.
     */
    private static void setNoDelay(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first error while running reaches the listener; close() then turns later errors
     * into no-ops.
     */
    private void onError(Integer id, String message) {
        if (!running) {
            return;
        }
        if (id == CloseSelfDisconnect) {
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.debugFormat(tag, "%s[%s:%d] %s!", "SocketWire", host, port, describeCause(id));
            }
        } else if (Logger.isLoggable(tag, Log.WARN)) {
            Logger.warnFormat(tag, "%s[%s:%d] error[%s] - %s!", "SocketWire", host, port, describeCause(id), message);
        }
        if (listener != null) {
            listener.onError(this, id, message);
        }
        close();
    }

    /**
     * If the wire was closed while connecting, the new socket is closed and the listener is not
     * told.
     */
    private void onConnected(Socket socket) {
        if (!running) {
            closeSocket(socket);
            return;
        }
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] connect succeed!", "SocketWire", host, port);
        }
        this.socket = socket;
        startWriteThread(socket);
        listener.onConnected(this);
        // Starts the client keep-alive cycle: ping, wait up to 5000 ms for an ack, then wait 10000
        // ms and ping again.
        sendKeepAlive();
    }

    /**
     * Text for the close causes used in logs; unknown values become "unknow-" plus the number.
     */
    public static String describeCause(int cause) {
        switch (cause) {
            case CloseConnect:
                return "connection";
            case CloseKeepAlive:
                return "keep-alive";
            case CloseRemoteDisconnect:
                return "peer-disconnect";
            case CloseSelfDisconnect:
                return "self-disconnect";
            case CloseProtocol:
                return "protocol";
        }
        return "unknow-" + cause;
    }

    public static String describeCode(int c) {
        switch (c) {
            case ErrorProtocol:
                return "protocol";
        }
        return "unknow-" + c;
    }

    /**
     * Joins the names of the set flags with ", "; bit 1 is the only named flag, and no flags gives
     * an empty string.
     */
    public static String describeFlags(int flags) {
        StringBuilder flagDesc = new StringBuilder();
        if ((flags & 1) != 0) {
            flagDesc.append("close-wire, ");
        }
        int length = flagDesc.length();
        if (length != 0) {
            flagDesc.delete(length - 2, length);
        }
        return flagDesc.toString();
    }

    /**
     * Main-loop handling of received packets: keep-alive traffic drives the timers, connect
     * cancels the handshake timeout, and every other type goes to listener.onMessage and is then
     * recycled.
     */
    private void handleReceived(Packet packet) {
        if (!running) {
            packet.recycle();
            return;
        }
        switch (packet.type) {
            // On the client an ack clears the pending timeout and schedules the next ping after
            // idleTimeout.
            case TypeKeepAliveAck:
                if (isServer) {
                    return;
                }
                if (keepAliveTimeoutHandle != null) {
                    keepAliveTimeoutHandle.cancel();
                    keepAliveTimeoutHandle = null;
                }
                CancelableTask task = CallFactory.newObjectTask(keepAliveTask, this);
                mainLoop.postDelayed(task, idleTimeout);
                break;
            case TypeKeepAlive:
                if (!isServer) {
                    return;
                }
                // Each keep-alive received by the server restarts its 15000 ms wait.
                waitKeepAlive();
                break;
            // The handshake arrived, so the server stops waiting for it.
            case TypeConnect:
                if (connectTimeoutHandle != null) {
                    connectTimeoutHandle.cancel();
                    connectTimeoutHandle = null;
                }
                break;
            default:
                listener.onMessage(this, packet);
                packet.recycle();
                break;
        }
    }

    /**
     * Synchronized so ids stay unique even if called from more than one thread; the counter wraps
     * to negative values after Integer.MAX_VALUE, which are still usable as map keys.
     */
    private int nextPacketId() {
        synchronized (this) {
            return packetIdCounter++;
        }
    }

    /**
     * Queues a ping and arms the keepAliveTimeout wait that an ack cancels.
     */
    private void sendKeepAlive() {
        if (!running) {
            return;
        }
        Packet pack = Packet.obtainOfType(TypeKeepAlive);
        try {
            sendQueue.put(pack);
        } catch (InterruptedException e) {
        }
        pack = null;
        CancelableTask task = CallFactory.newObjectTask(keepAliveTimeoutTask, this);
        keepAliveTimeoutHandle = task;
        mainLoop.postDelayed(task, keepAliveTimeout);
    }

    /**
     * Clears the handle first so a later wait does not try to cancel this already-fired task.
     */
    private void onKeepAliveTimeout() {
        keepAliveTimeoutHandle = null;
        if (!running) {
            return;
        }
        onError(CloseKeepAlive, "wait keep alive time out:" + keepAliveTimeout + " ms");
    }

    /**
     * Replaces any pending wait with a new one of idleTimeout + keepAliveTimeout ms.
     */
    private void waitKeepAlive() {
        if (keepAliveTimeoutHandle != null) {
            keepAliveTimeoutHandle.cancel();
            keepAliveTimeoutHandle = null;
        }
        CancelableTask task = CallFactory.newObjectTask(keepAliveTimeoutTask, this);
        keepAliveTimeoutHandle = task;
        mainLoop.postDelayed(task, idleTimeout + keepAliveTimeout);
    }

    /**
     * Reads four bytes as a big-endian int, the inverse of writeHeader; for example bytes 00 00 28
     * 00 give 10240.
     */
    public static int readInt(byte[] buffer, int offset) {
        int value = ((buffer[offset + 3] & 0xFF) << 0);
        value |= ((buffer[offset + 2] & 0xFF) << 8);
        value |= ((buffer[offset + 1] & 0xFF) << 16);
        value |= ((buffer[offset + 0] & 0xFF) << 24);
        return value;
    }

    /**
     * Reports a missing handshake as a protocol error, which closes the wire.
     */
    private void onConnectTimeout() {
        if (!running) {
            return;
        }
        connectTimeoutHandle = null;
        onError(CloseProtocol, "wait connect packet time out!");
    }

    /**
     * Each log line is prefixed with host, port and packet size; multi-line formatter output puts
     * the prefix on every line and indents the continuations.
     */
    private static void logPacket(SocketWire wire, String prefix, Packet packet, Object msg) {
        String content = wire.formatter.format(packet, msg);
        if (content == null) {
            String log = String.format(Locale.CHINA,
                    "%s[%s:%d %-4d] %s: null packet!",
                    "SocketWire", wire.host, wire.port, packet.size, prefix);
            Log.v(wire.tag, log);
        } else {
            String lines[] = content.split("\n");
            if (lines.length == 1) {
                String log = String.format(Locale.CHINA,
                        "%s[%s:%d %-4d] %s: %s",
                        "SocketWire", wire.host, wire.port, packet.size, prefix, content);
                Log.v(wire.tag, log);
            } else {
                String prefix2 = String.format(Locale.CHINA,
                        "%s[%s:%d %-4d]",
                        "SocketWire", wire.host, wire.port, packet.size);
                Log.v(wire.tag, prefix2 + " " + prefix + " : " + lines[0]);
                for (int n = 1; n < lines.length; n++) {
                    Log.v(wire.tag, prefix2 + "   " + lines[n]);
                }
            }
        }
    }
}
