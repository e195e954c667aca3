/*
 * Carries framed packets over one TCP connection using three threads: a receive loop thread, a
 * send thread, and an owner loop that handles control events. The public constructor posts the
 * connect to a dedicated receive loop. That loop opens the socket, posts the connected event to
 * the owner loop, and then blocks reading frames; the owner loop then starts a send thread that
 * drains a blocking queue. Every frame is a 17-byte big-endian header (type, id, subType, size,
 * type xor magic) followed by at most 4096 payload bytes; larger packets go out as one split head
 * and several split bodies, interleaved with other queued packets, and the receiver reassembles
 * them by id. Timers, errors and close run on the owner loop, and close clears the shared volatile
 * running flag and wakes the send thread with a sentinel packet.
 */
package app.packet;

import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.ObjectTask;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;
import app.message.PooledPair;
import app.message.PooledValue;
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
 * 基于Socket的包传输通道, 每个包带17字节包头, 超过4096的包会被拆分发送
 */
public class SocketWire {
    private static final String TAG = "SocketWire";

    /**
     * Header layout: byte 0 is the type, bytes 1-4 the id, 5-8 the subType, 9-12 the size, and
     * 13-16 the type xor'd with the magic, as writeHeader writes them.
     */
    public static final int HEADER_SIZE = 17;
    /**
     * Largest payload one frame may carry. The receiver rejects bigger sizes, and the connection
     * packet announces this value as its subType, which the peer must match.
     */
    public static final int PAYLOAD_SIZE = 4096;
    /**
     * Data bytes left in a split head frame after the embedded 17-byte header of the big packet:
     * 4096 - 17 = 4079.
     */
    public static final int PAYLOAD_OFFSET = PAYLOAD_SIZE - HEADER_SIZE;
    public static final int VERSION_1 = 1;
    /**
     * Sentinel compared by identity in sendLoop; close() enqueues it so the blocked take() returns
     * and the send thread ends.
     */
    private static final Packet POISON_PACKET = new Packet();
    /**
     * Each runner below maps a posted task's pooled arguments onto one SocketWire method, so
     * CallFactory can build tasks for the receive or owner loop.
     */
    private static final ObjectRunner waitConnectTimeoutEvent = new ObjectRunner(SocketWire.class,"didWaitConnectPacketTimeout") {
        public Void run(SocketWire socketWire, PooledEmptyArgs task) {
            socketWire.onConnectTimeout();
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object wire, PooledEmptyArgs args) {
            return run((SocketWire) wire, args);
        }
    };
    /**
     * Posted to the receive loop by the constructor; the pair holds the host and the boxed port.
     */
    private static final BinaryRunner connectEvent = new BinaryRunner(SocketWire.class,"connect") {
        public Void run(SocketWire socketWire, PooledPair task) {
            socketWire.connect((String) task.first, ReflectiveCall.unboxInteger((Integer) task.second));
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledPair) args);
        }
    };

    private static final UnaryRunner receivePacketEvent = new UnaryRunner(SocketWire.class,"receivePacket") {
        public Void run(SocketWire socketWire, PooledValue packet) {
            socketWire.receiveLoopBody((Socket)packet.value);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledValue) args);
        }
    };
    /**
     * Posted from the receive thread to the owner loop for each complete packet, so timer handling
     * in onPacket runs on the owner loop.
     */
    private static final UnaryRunner didReceivePacketEvent = new UnaryRunner(SocketWire.class,"didReceivePacket") {
        public Void run(SocketWire socketWire, PooledValue packet) {
            socketWire.onPacket((Packet) packet.value);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledValue) args);
        }
    };
    private static final UnaryRunner didConnectedEvent = new UnaryRunner(SocketWire.class,"didConnected") {
        public Void run(SocketWire socketWire, PooledValue packet) {
            socketWire.onConnected((Socket)packet.value);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledValue) args);
        }
    };
    /**
     * Scheduled after a keep-alive ack to send the next keep-alive.
     */
    private static final ObjectRunner keepAliveEvent = new ObjectRunner(SocketWire.class, "keepAlive") {
        public Void run(SocketWire socketWire, PooledEmptyArgs task) {
            socketWire.sendKeepAlive();
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object wire, PooledEmptyArgs args) {
            return run((SocketWire) wire, args);
        }
    };
    private static final ObjectRunner keepAliveTimeoutEvent =  new ObjectRunner(SocketWire.class,"didWaitKeepAliveTimeout") {
        public Void run(SocketWire socketWire, PooledEmptyArgs task) {
            socketWire.onKeepAliveTimeout();
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object wire, PooledEmptyArgs args) {
            return run((SocketWire) wire, args);
        }
    };
    /**
     * Carries an Error.CODE_* value and a message to onError on the owner loop. Worker threads
     * post this rather than calling onError directly, because close() checks the loop.
     */
    private static final BinaryRunner errorEvent = new BinaryRunner(SocketWire.class, "didError") {
        public Void run(SocketWire socketWire, PooledPair task) {
            socketWire.onError((Integer) task.first, (String) task.second);
            return null;
        }

        @Override
        public Object run(Object wire, PoolableObject args) {
            return run((SocketWire) wire, (PooledPair) args);
        }
    };
    /**
     * Serves two purposes: how long the client waits for a keep-alive ack, and part of the
     * server's wait for the next keep-alive.
     */
    private long connectTimeoutMs = 5000;
    /**
     * Pause between an ack and the client's next keep-alive; the server adds it to
     * connectTimeoutMs, giving 15000 ms.
     */
    private long keepAliveTimeoutMs = 10000;
    /**
     * Reassembly state for incoming split packets, keyed by split sequence id: the packet being
     * filled, and the total size announced in its embedded header. Only receiveLoopBody touches
     * these.
     */
    private SparseArray splitPackets = new SparseArray();
    private SparseIntArray splitSizes = new SparseIntArray();
    private MessageLoop receiveLoop;
    /**
     * Split sequence counter, read only through nextSeq().
     */
    private int seq;
    private final boolean isServer;
    /**
     * Outgoing packets. enqueue() and sendKeepAlive() add to it, and sendLoop() takes from it and
     * also puts unfinished big packets back.
     */
    private final LinkedBlockingQueue sendQueue;
    private Socket socket;
    private Thread receiveThread;
    /**
     * Read by the owner loop, the receive thread and the send thread. The public constructor sets
     * it true and only close() clears it; after that, enqueue drops packets and both loops stop.
     */
    private volatile boolean running;
    private final Listener listener;
    /**
     * Loop that created this wire; callbacks are posted here, and close() must run on it.
     */
    private final MessageLoop ownerLoop;
    private final String tag;
    private CancelableTask connectTimer;
    private CancelableTask keepAliveTimer;
    private String host;
    private int port;
    /**
     * Zero means connect() and closeSocket() skip TrafficStats tagging.
     */
    private int trafficTag;

    /**
     * Client constructor. running is set before anything else because connect() and enqueue() do
     * nothing while it is false. The connection packet (id VERSION_1, subType PAYLOAD_SIZE) waits
     * in the queue until the send thread starts after the socket connects.
     */
    public SocketWire(String tag, String host, int port, Listener listener, Options options) {
        this(tag, host, port, listener, false, options);
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] created - client!", TAG, host, port);
        }
        running = true;
        receiveLoop.post(CallFactory.newBinaryTaskWithArgs(connectEvent, this, host, port));
        enqueue(Packet.obtainFull(Packet.TYPE_CONNECTION, VERSION_1, PAYLOAD_SIZE));
    }

    /**
     * Replaced by Options.describer when one is given; read only by logPacket.
     */
    private PacketDescriber describer = new DefaultDescriber();

    /**
     * Only fills fields; running stays false here, so nothing can be queued or connected until the
     * caller sets it.
     */
    private SocketWire(String tag, String host, int port, Listener listener,  boolean isServer, Options options) {
        this.tag = tag;
        this.host = host;
        this.port = port;
        this.ownerLoop = MessageLoop.current();
        this.listener = listener;
        this.isServer = isServer;
        this.receiveLoop = MessageLoop.newNamed(tag + "-receive-" + host + ":" + port);
        this.sendQueue = new LinkedBlockingQueue();
        if (options != null) {
            PacketDescriber d = options.describer;
            if (d != null) {
                describer = d;
            }
            trafficTag = options.trafficTag;
        }
    }

    /**
     * Runs on the receive loop thread and blocks there for as long as the connection lasts,
     * reading a 17-byte header and then its payload on each turn. A complete packet goes to
     * listener.onPacket on this thread and then to onPacket on the owner loop. Split frames
     * collect in splitPackets until their announced size is reached. End of stream posts
     * CODE_PEER_DISCONNECT, and any failed protocol check calls sendError and leaves the loop.
     */
    private void receiveLoopBody(Socket socket) {
        if (!running) {
            return;
        }
        byte[] buf = new byte[HEADER_SIZE];
        InputStream is = null;
        try {
            is = socket.getInputStream();
            for(;;) {
                // readFully returns false only when the stream ends, meaning the peer closed the
                // connection.
                if (!readFully(is, buf)) {
                    closeSocket(socket);
                    ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                            this, Error.CODE_PEER_DISCONNECT, "Peer disconnect"));
                    return;
                }
                // Bytes 13-16 must equal the type byte xor'd with the magic, as writeHeader wrote
                // them. A mismatch means the stream is no longer aligned on frames, so reading
                // cannot continue.
                int magic = readInt(buf, 13);
                if (magic != (buf[0] ^ Packet.MAGIC)) {
                    sendError("Packet magic error!" + magic + " vs " + (buf[0] ^ Packet.MAGIC), null);
                    return;
                }
                Packet packet = Packet.obtainFull(buf[0], readInt(buf, 1), readInt(buf, 5));
                packet.size = readInt(buf, 9);
                // Limits every frame to one 4096-byte buffer: a header announcing 5000 is rejected
                // here. This check is what lets the plain path below read into obtainBuffer()
                // without its own length check.
                if (packet.size > PAYLOAD_SIZE) {
                    sendError("packet data size too big:" + packet.size + " vs " + PAYLOAD_SIZE, packet);
                    return;
                }
                if (packet.type == Packet.TYPE_SPLIT) {
                    if (packet.subType == Packet.SPLIT_HEAD) {
                        // A head frame carries the embedded 17-byte header plus 4079 data bytes,
                        // so its announced size must be exactly 4096.
                        if (packet.size != PAYLOAD_SIZE) {
                            sendError("Split packet length not " + PAYLOAD_SIZE, packet);
                            return;
                        } else {
                            // Second header: the big packet's own type, id, subType and total
                            // size, which sendLoop writes right after the split head header.
                            if (!readFully(is, buf)) {
                                closeSocket(socket);
                                ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                                        this, Error.CODE_PEER_DISCONNECT, "Peer disconnect"));
                                return;
                            }
                            magic = readInt(buf, 13);
                            if (magic != (buf[0] ^ Packet.MAGIC)) {
                                sendError("Packet magic error2:" + magic + " vs " + (buf[0] ^ Packet.MAGIC), packet);
                                return;
                            }
                            Packet bigPacket = Packet.obtainFull(buf[0], readInt(buf, 1), readInt(buf, 5));
                            int bigSize = readInt(buf, 9);
                            // The head frame alone brings 4079 data bytes, so a smaller total
                            // cannot belong to a split packet.
                            if (bigSize < PAYLOAD_OFFSET) {
                                bigPacket.recycle();
                                sendError("Split packet size invalid:" + bigSize, packet);
                                return;
                            }
                            try {
                                // The buffer grows as the parts arrive, up to the announced size.
                                bigPacket.data = new byte[PAYLOAD_OFFSET];
                            } catch (OutOfMemoryError e) {
                                bigPacket.recycle();
                                sendError("Split packet size too big:" + bigSize, packet);
                                return;
                            }
                            // Fills the first 4079 bytes of the big packet straight from the
                            // stream.
                            if(!readFullyLen(is, bigPacket.data, PAYLOAD_OFFSET)) {
                                packet.recycle();
                                bigPacket.recycle();
                                closeSocket(socket);
                                ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                                        this, Error.CODE_PEER_DISCONNECT, "Peer disconnect"));
                                return;
                            }
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "receive s-packet", packet, bigPacket);
                            }
                            // size counts the bytes received so far, and splitSizes holds the
                            // target. Example: a total of 10000 starts at size 4079, leaving 5921
                            // bytes for the bodies.
                            bigPacket.offset = 0;
                            bigPacket.size = PAYLOAD_OFFSET;
                            splitPackets.put(packet.id, bigPacket);
                            splitSizes.put(packet.id, bigSize);
                        }
                    } else if (packet.subType == Packet.SPLIT_BODY) {
                        // Bodies are matched to their head by split id. A body whose head never
                        // arrived, or one that would go past the announced total, is a protocol
                        // error.
                        Packet head = (Packet) splitPackets.get(packet.id);
                        if (head == null) {
                            sendError("Split packet[" + packet.id + "] not exist", packet);
                            return;
                        } else if (splitSizes.get(packet.id) < (head.size + packet.size)) {
                            sendError("Split packet[" + packet.id + "] out of bound", packet);
                            return;
                        } else {
                            // Grows by doubling but never past the announced total. Example for
                            // total 10000: after the 4079-byte head, a 4096-byte body needs 8175,
                            // so the length becomes min(10000, max(8158, 8175)) = 8175. The final
                            // 1825-byte body needs 10000, so the length becomes min(10000,
                            // max(16350, 10000)) = 10000.
                            if (head.data.length < head.size + packet.size) {
                                head.data = Arrays.copyOf(head.data, Math.min(splitSizes.get(packet.id), Math.max(head.data.length * 2, head.size + packet.size)));
                            }
                            // Appends at head.size, the end of the bytes received so far.
                            if(!readFullyAt(is, head.data, head.size, packet.size)) {
                                packet.recycle();
                                head.recycle();
                                closeSocket(socket);
                                ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                                        this, Error.CODE_PEER_DISCONNECT, "Peer disconnect"));
                                return;
                            }
                            head.size += packet.size;
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "receive s-packet", packet, head);
                            }
                            // When the received count reaches the announced size, the packet is
                            // complete. Its reassembly entries are removed and it is delivered the
                            // same way as a plain packet.
                            if (head.size == splitSizes.get(packet.id)) {
                                splitPackets.remove(packet.id);
                                splitSizes.delete(packet.id);
                                if (listener != null) {
                                    listener.onPacket(this, head);
                                }
                                if (Logger.isLoggable(tag, Log.DEBUG)) {
                                    logPacket(this, "receive big packet", head, head.attachment);
                                }
                                ownerLoop.post(CallFactory.newUnaryTask(didReceivePacketEvent,this, head));
                            }
                        }
                    }
                    // The split frame only carried routing fields; its bytes were copied into the
                    // big packet, so the frame itself is released.
                    packet.recycle();
                } else {
                    // A plain packet always fits in one pooled buffer after the size check above;
                    // a size of 0 leaves data null.
                    if (packet.size > 0) {
                        packet.data =  Packet.obtainBuffer();
                        packet.offset = 0;
                        if(!readFullyLen(is, packet.data, packet.size)) {
                            packet.recycle();
                            closeSocket(socket);
                            ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                                    this, Error.CODE_PEER_DISCONNECT, "Peer disconnect"));
                            return;
                        }
                    }
                    // Keep-alives go from client to server only. A client that receives one
                    // reports a protocol error. A server answers at once from this thread with an
                    // ack and still posts the packet so the owner loop resets its timer. The
                    // listener is not called for keep-alives.
                    if (packet.type == Packet.TYPE_KEEP_ALIVE) {
                        if (!this.isServer) {
                            sendError("Server end send keep alive", packet);
                            return;
                        } else {
                            this.enqueue(Packet.obtainOfType(Packet.TYPE_KEEP_ALIVE_ACK));
                            ownerLoop.post(CallFactory.newUnaryTask(didReceivePacketEvent, this, packet));
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                logPacket(this, "receive packet", packet, null);
                            }
                        }
                    } else {
                        // Handshake check: the connection packet carries the wire version as its
                        // id and the peer's maximum payload as its subType, and both must equal
                        // this side's constants.
                        if (packet.type == Packet.TYPE_CONNECTION) {
                            if (packet.id != VERSION_1) {
                                sendError("Not support different wire version:" + packet.id + " vs " + VERSION_1, packet);
                                return;
                            } else if (packet.subType != PAYLOAD_SIZE) {
                                sendError("Not support different packet max size:" + packet.subType + " vs " + PAYLOAD_SIZE, packet);
                                return;
                            }
                        }
                        if (listener != null) {
                            listener.onPacket(this, packet);
                        }
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "receive packet", packet, packet.attachment);
                        }
                        ownerLoop.post(CallFactory.newUnaryTask(didReceivePacketEvent, this, packet));
                    }

                }
            }
        } catch (IOException e) {
        } finally {
            // Runs on every exit, including an IOException, which ends the loop without posting an
            // error from this method.
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * 向对端发送错误并停止通信
     * @param err 错误信息
     * @param p 出错的packet, 会被回收
     */
    private void sendError(String err, Packet p) {
        // The error packet carries FLAG_CLOSE_WIRE in its id and the text as payload, so the send
        // thread closes the socket right after writing it. The owner loop is told through
        // errorEvent with CODE_PROTOCOL.
        Packet errPacket = Packet.obtainFull(Packet.TYPE_ERROR, Error.FLAG_CLOSE_WIRE, Error.PACKET_CODE_PROTOCOL);
        errPacket.setData(err.getBytes());
        enqueue(errPacket);
        if (p != null) {
            p.recycle();
        }
        ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                this, Error.CODE_PROTOCOL, err));
    }

    /**
     * Synchronized so the counter stays consistent whichever thread calls it. Each split packet
     * gets its own id, which the receiver uses as its reassembly key.
     */
    private synchronized int nextSeq() {
        return seq++;
    }

    /**
     * 发送一次keepAlive包(client only)
     */
    private void sendKeepAlive() {
        if (!running) {
            return;
        }
        Packet keepAlive = Packet.obtainOfType(Packet.TYPE_KEEP_ALIVE);
        try {
            // Puts the packet on the queue directly; running was checked just above.
            sendQueue.put(keepAlive);
        } catch (InterruptedException e) {
            // fall through
        }
        // Arms the ack timeout: if no keep-alive ack reaches onPacket within connectTimeoutMs
        // (5000 ms), onKeepAliveTimeout reports CODE_KEEP_ALIVE_TIMEOUT.
        keepAliveTimer = CallFactory.newObjectTask(keepAliveTimeoutEvent, this);
        ownerLoop.postDelayed((ObjectTask) keepAliveTimer, connectTimeoutMs);
    }

    /**
     * Server side: each received keep-alive pushes the deadline to connectTimeoutMs +
     * keepAliveTimeoutMs = 15000 ms, which is the client's 10000 ms pause plus 5000 ms.
     */
    private void resetKeepAliveTimer() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        keepAliveTimer = CallFactory.newObjectTask(keepAliveTimeoutEvent, this);
        ownerLoop.postDelayed((ObjectTask) keepAliveTimer, connectTimeoutMs + keepAliveTimeoutMs);
    }

    /**
     * Runs on the owner loop; the running check ignores a timer that fires after close.
     */
    private void onKeepAliveTimeout() {
        keepAliveTimer = null;
        if (!running) {
            return;
        }
        onError(Error.CODE_KEEP_ALIVE_TIMEOUT, "wait keep alive time out:" + connectTimeoutMs +" ms");
    }

    /**
     * Runs on the owner loop and reports a protocol error unless the wire has already closed.
     */
    private void onConnectTimeout() {
        if (!running) {
            return;
        }
        connectTimer = null;
        onError(Error.CODE_PROTOCOL, "wait connect packet time out!");
    }

    /**
     * Disables Nagle's algorithm so small frames such as headers and keep-alives are sent without
     * delay. A failure only prints the stack trace, and the connect goes ahead.
     */
    private static void setNoDelay(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Owner-loop half of packet handling; by this point the receive thread has already passed the
     * packet to listener.onPacket. Connection, keep-alive and ack packets drive the timers here.
     * Every other type goes to listener.onUnknownPacket and is then recycled, so the listener must
     * not keep that packet.
     */
    private void onPacket(Packet packet) {
        if (!running) {
            packet.recycle();
            return;
        }
        if (packet.type == Packet.TYPE_CONNECTION) {
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }
        } else if (packet.type == Packet.TYPE_KEEP_ALIVE_ACK) {
            // An ack matters only to a client, which cancels its ack timeout and schedules the
            // next keep-alive after keepAliveTimeoutMs.
            if (this.isServer) {
                return;
            }
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer = null;
            }
            ownerLoop.postDelayed(CallFactory.newObjectTask(keepAliveEvent, this),
                    keepAliveTimeoutMs);
        } else if (packet.type == Packet.TYPE_KEEP_ALIVE) {
            if (!this.isServer) {
                return;
            }
            resetKeepAliveTimer();
        } else {
            listener.onUnknownPacket(this, packet);
            packet.recycle();
        }
    }

    /**
     * Common exit for every failure and for disconnect(). It logs self-disconnect at debug level
     * and other codes at warn, tells the listener, then closes. The running check means that when
     * both threads fail on the same socket, the error is reported only once.
     */
    private void onError(Integer code, String err) {
        if (!running) {
            return;
        }
        if (code == Error.CODE_SELF_DISCONNECT) {
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.debugFormat(tag, "%s[%s:%d] %s!", TAG, host, port, disconnectReasonName(code));
            }
        } else {
            if (Logger.isLoggable(tag, Log.WARN)) {
                Logger.warnFormat(tag, "%s[%s:%d] error[%s] - %s!", TAG, host, port, disconnectReasonName(code), err);
            }
        }
        if (listener != null) {
            listener.onError(this, code, err);
        }
        close();
    }

    /**
     * Runs on the owner loop after the receive thread connected. If close() ran in between, the
     * new socket is closed and nothing starts. Otherwise the socket is kept for close(), the send
     * thread starts draining the queue (which holds the constructor's connection packet), and the
     * first keep-alive is sent.
     */
    private void onConnected(Socket socket) {
        if (!running) {
            closeSocket(socket);
            return;
        }
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debugFormat(tag, "%s[%s:%d] connect succeed!", TAG, host, port);
        }
        this.socket = socket;
        startSendThread(socket);
        listener.onConnected(this);
        sendKeepAlive();
    }

    /**
     * Runs on the receive loop. Connects with a 3000 ms timeout, tags the socket when a traffic
     * tag is set, and posts the socket to the owner loop. It then stays in receiveLoopBody, so
     * this call returns only when the connection ends. A failed connect closes the partly built
     * socket and reports CODE_CONNECTION_FAILED.
     */
    private void connect(String host, int port) {
        if (!running) {
            return;
        }
        Socket socket = null;
        try {
            socket = new Socket();
            setNoDelay(socket);
            socket.connect(new InetSocketAddress(host, port), 3000);
            if (trafficTag != 0) {
                // tagSocket applies the calling thread's stats tag, so that tag is set first.
                TrafficStats.setThreadStatsTag(trafficTag);
                try {
                    TrafficStats.tagSocket(socket);
                } catch (SocketException e) {}
            }
            ownerLoop.post(CallFactory.newUnaryTask(didConnectedEvent, this, socket));
            receiveLoopBody(socket);
        } catch (IOException e) {
            closeSocket(socket);
            ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                    this, Error.CODE_CONNECTION_FAILED, e.getMessage()));
        }
    }

    /**
     * One send thread per connection; it ends when sendLoop returns.
     */
    private void startSendThread(final Socket socket) {
        new Thread(tag + "-send-" + host + ":" + port) {
            @Override
            public void run() {
                sendLoop(socket);
            }
        }.start();
    }

    /**
     * Send thread body: takes packets in queue order and writes each as frames. A packet over 4096
     * bytes sends one frame per turn and goes back to the tail of the queue, so other packets can
     * go out between its parts. An IOException reports CODE_CONNECTION_FAILED to the owner loop.
     */
    private void sendLoop(Socket socket) {
        if (!running) {
            return;
        }
        OutputStream os = null;
        try {
            os = socket.getOutputStream();
            LinkedBlockingQueue queue = sendQueue;
            byte[] buf = new byte[HEADER_SIZE];
            for (;;) {
                Packet p = null;
                try {
                    p = (Packet) queue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The sentinel ends the loop. close() enqueues it before clearing running, because
                // enqueue drops packets once running is false.
                if (p == POISON_PACKET) {
                    break;
                }
                if (!running) {
                    if (p != null) {
                        p.recycle();
                    }
                    break;
                }
                // p is null only after an interrupted take(); the loop just waits again.
                if (p == null) {
                    continue;
                }
                // A packet with only an attachment goes to the listener before its size and data
                // are read, so whatever the listener sets on it is what gets written.
                if (p.data == null && p.attachment != null) {
                    listener.onPacket(this, p);
                }
                if (p.size > PAYLOAD_SIZE) {
                    if (p.splitHead == null) {
                        // start split
                        Packet sp = p.split(nextSeq());
                        // Split head frame: a TYPE_SPLIT header with the new sequence id and size
                        // 4096, then the big packet's own header with its total size, then its
                        // first 4079 data bytes. Together, 17 + 4079 make up the 4096 bytes
                        // announced.
                        writeHeader(buf, sp.type, sp.id, sp.subType, PAYLOAD_SIZE);
                        os.write(buf);
                        writeHeader(buf, p.type, p.id, p.subType, p.size);
                        os.write(buf);
                        os.write(sp.data, sp.offset, sp.size);
                        enqueue(p);
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "s-packet send", sp, p);
                        }
                    } else {
                        // Each later turn writes the next body of up to 4096 bytes. nextSplit
                        // clears splitHead on the last one, which is when the whole packet is done
                        // and recycled.
                        Packet bp = p.nextSplit();
                        writeHeader(buf, bp.type, bp.id, bp.subType, bp.size);
                        os.write(buf);
                        os.write(bp.data, bp.offset, bp.size);
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "s-packet send", bp, p);
                        }
                        if (p.splitHead != null) {
                            enqueue(p);
                        } else {
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                listener.onPacket(this, p);
                                logPacket(this, "big packet send", p, p.attachment);
                            }
                            p.recycle();
                        }
                    }
                } else {
                    writeHeader(buf, p.type, p.id, p.subType, p.size);
                    os.write(buf);
                    if(p.size > 0) {
                        os.write(p.data, p.offset, p.size);
                    }
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        listener.onPacket(this, p);
                        logPacket(this, "packet send", p, p.attachment);
                    }
                    p.recycle();
                    // After an error packet flagged FLAG_CLOSE_WIRE, the socket closes and the
                    // thread ends. type and id can still be read here, because recycle does not
                    // touch them.
                    if (p.type == Packet.TYPE_ERROR && (p.id & Error.FLAG_CLOSE_WIRE) != 0) {
                        closeSocket(socket);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            ownerLoop.post(CallFactory.newBinaryTaskWithArgs(errorEvent,
                    this, Error.CODE_CONNECTION_FAILED, e.getMessage()));
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    /**
     * Removes the TrafficStats tag when one was applied, then closes the socket. A null socket, as
     * before a connect completes, is ignored.
     */
    private void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        if (trafficTag != 0) {
            try {
                TrafficStats.untagSocket(socket);
            } catch (SocketException e) {
                // fall through
            }
        }
        IoUtils.closeSocketQuietly(socket);
    }

    /**
     * Drops the packet once running is false. The queue has no capacity bound, so put returns at
     * once; an interrupt prints the trace and the packet is lost.
     */
    private void enqueue(Packet packet) {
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
     * Throws IllegalAccessError on any thread other than the owner loop.
     */
    private void checkLoop() {
        if (MessageLoop.current() != ownerLoop) {
            throw new IllegalAccessError("Can't access this method on wrong loop, should on " + ownerLoop + ", current is:" + MessageLoop.current());
        }
    }

    /**
     * Owner loop only, and the order matters. The socket is closed first so the blocked read in
     * receiveLoopBody fails. The sentinel is queued while running is still true, so enqueue
     * accepts it. Only then is running cleared, which turns later timers, callbacks and enqueues
     * into no-ops.
     */
    private void close() {
        checkLoop();
        if (!running) {
            return;
        }
        closeSocket(socket);
        socket = null;
        enqueue(POISON_PACKET);
        running = false;
        if (receiveLoop != null) {
            receiveLoop.quitSafely();
            receiveLoop = null;
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * Fills the whole array; see readFullyLen.
     */
    public static boolean readFully(InputStream is, byte[] buf) throws IOException {
        return readFullyLen(is, buf, buf.length);
    }

    /**
     * Loops because one read may return fewer bytes than asked. Returns false if the stream ends
     * first, even partway through, so a partial frame counts as a disconnect. Example: len 17 with
     * reads of 10 and then 7 reaches index 17 and returns true.
     */
    public static boolean readFullyLen(InputStream is, byte[] buf, int len) throws IOException {
        int index = 0;
        int r;
        do {
            r = is.read(buf, index, len - index);
            if (r == -1) {
                return false;
            }
            index += r;
        } while (index != len);
        return true;
    }

    /**
     * Same as readFullyLen, but writes from offset onward and moves the write position by each
     * read, while index counts bytes read against len.
     */
    public static boolean readFullyAt(InputStream is, byte[] buf, int offset, int len) throws IOException {
        int index = 0;
        int r;
        do {
            r = is.read(buf, offset, len - index);
            if (r == -1) {
                return false;
            }
            index += r;
            offset += r;
        } while (index != len);
        return true;
    }

    /**
     * Must be called on the owner loop, because it ends in close(). The listener gets
     * CODE_SELF_DISCONNECT like any other error.
     */
    public void disconnect() {
        onError(Error.CODE_SELF_DISCONNECT, "Self disconnect");
    }

    /**
     * Requires the payload to end exactly at the end of data. For a 100-byte array, offset 10 with
     * size 90 passes, while size 80 throws. A null packet is ignored, and a packet sent after
     * close is dropped.
     */
    public void send(Packet p) {
        if (p == null) {
            return;
        }
        if (p.size > 0 && (p.data == null || p.data.length != p.offset + p.size)) {
            throw new IllegalArgumentException("packet data size not match!");
        }
        enqueue(p);
    }

    /**
     * onPacket runs on the receive thread for incoming packets and on the send thread for outgoing
     * ones; the other callbacks are called from the owner loop's handlers.
     */
    public static interface Listener {
        void onUnknownPacket(SocketWire wire, Packet packet);
        void onError(SocketWire wire, int code, String err);
        void onConnected(SocketWire wire);
        void onPacket(SocketWire wire, Packet packet);
    }

    /**
     * Two separate code spaces. FLAG_* goes in an error packet's id and PACKET_CODE_* in its
     * subType, read by flagsToString and codeToString. CODE_* values go to Listener.onError and
     * are named by disconnectReasonName. PACKET_CODE_PROTOCOL and CODE_CONNECTION_FAILED both
     * equal 1 but belong to different spaces.
     */
    public static final class Error {
        public static final int FLAG_CLOSE_WIRE = 1 << 0;

        // 错误包中携带的错误码
        public static final int PACKET_CODE_PROTOCOL = 1;

        // 上报给Listener的断开原因
        public static final int CODE_CONNECTION_FAILED = 1;
        public static final int CODE_KEEP_ALIVE_TIMEOUT = 2;
        public static final int CODE_PEER_DISCONNECT = 3;
        public static final int CODE_SELF_DISCONNECT = 4;
        public static final int CODE_PROTOCOL = 5;
    }

    /**
     * A null describer keeps DefaultDescriber, and a trafficTag of 0 turns socket tagging off.
     */
    public static class Options {
        public final PacketDescriber describer;
        public final int trafficTag;

        public Options(PacketDescriber describer, int trafficTag) {
            this.describer = describer;
            this.trafficTag = trafficTag;
        }
    }

    /**
     * Fields of one frame or one whole message, plus pooling. The payload is data[offset, offset +
     * size), and splitHead is non-null while a big packet is partway through sending.
     */
    public static final class Packet {
        public static final byte TYPE_CONNECTION = 1;
        public static final byte TYPE_KEEP_ALIVE = 2;
        public static final byte TYPE_KEEP_ALIVE_ACK = 3;
        public static final byte TYPE_MSG = 4;
        public static final byte TYPE_SPLIT = 5;
        public static final byte TYPE_ERROR = 6;

        public static final int SPLIT_HEAD = 1;
        public static final int SPLIT_BODY = 2;

        /**
         * Xor'd with the type byte into header bytes 13-16 as a frame check.
         */
        private static final int MAGIC = 0x4541524C;

        /**
         * Free list of packets linked through poolNext, guarded by Packet.class.
         */
        private static Packet pool;

        private Packet poolNext;

        private Packet splitHead;

        /**
         * Spare 4096-byte payload buffers, at most 50, guarded by Packet.class.
         */
        private static LinkedList bufferPool = new LinkedList();

        public byte type;
        public int id;
        public int subType;
        public int size;
        public byte[] data;
        public int offset;
        public Object attachment;

        /**
         * Takes the first pooled packet under the lock, or allocates a new one. A reused packet
         * gets type, id, subType, size, data and splitHead reset, but not offset, so callers set
         * offset themselves, as the receive path does.
         */
        public static Packet obtain() {
            Packet p = null;
            synchronized (Packet.class) {
                if (pool != null) {
                    p = pool;
                    pool = pool.poolNext;
                    p.poolNext = null;
                }
            }
            if (p == null) {
                return new Packet();
            } else {
                p.type = 0;
                p.id = 0;
                p.subType = 0;
                p.size = 0;
                p.data = null;
                p.splitHead = null;
                return p;
            }
        }

        public static Packet obtainOfType(byte type) {
            Packet p = Packet.obtain();
            p.type = type;
            return p;
        }

        public static Packet obtainOfTypeId(byte type, int id) {
            Packet p = Packet.obtain();
            p.type = type;
            p.id = id;
            return p;
        }

        public static Packet obtainFull(byte type, int id, int subType) {
            Packet p = Packet.obtain();
            p.type = type;
            p.id = id;
            p.subType = subType;
            return p;
        }


        /**
         * Returns the most recently returned buffer, or a new 4096-byte one.
         */
        public static byte[] obtainBuffer() {
            synchronized (Packet.class) {
                byte[] buf = (byte[])bufferPool.pollFirst();
                if (buf == null) {
                    buf = new byte[PAYLOAD_SIZE];
                }
                return buf;
            }
        }

        /**
         * Turns the frame kept in splitHead into the next body over the same data array: it moves
         * past the bytes already sent and takes up to 4096 of the rest. Example with size 10000 at
         * offset 0: the head covers bytes 0-4078, the first call gives offset 4079 with size 4096,
         * and the second gives offset 8175 with size 1825. Since 8175 + 1825 = 10000, the second
         * call clears splitHead, which tells sendLoop the packet is finished.
         */
        public Packet nextSplit() {
            Packet cur;
            if (this.splitHead == null) {
                throw new IllegalAccessError("Not start split!");
            } else {
                splitHead.subType = SPLIT_BODY;
                splitHead.offset += splitHead.size;
                splitHead.size = Math.min(PAYLOAD_SIZE, this.size - (splitHead.offset - this.offset));
                cur = splitHead;
            }
            if (splitHead.offset - this.offset + splitHead.size == this.size) {
                this.splitHead = null;
            }
            return cur;
        }

        /**
         * Releases the split frame first, then, under the lock, offers data to the buffer pool and
         * clears data and attachment.
         */
        public void recycle() {
            if (this.splitHead != null) {
                this.splitHead.recycle();
                this.splitHead = null;
            }
            synchronized (Packet.class) {
                poolNext = pool;
                recycleBuffer(data);
                data = null;
                attachment = null;
            }
        }

        /**
         * Keeps only arrays of exactly PAYLOAD_SIZE, so arrays of other lengths, such as those
         * from setData, are not kept; the pool stops growing at 50.
         */
        public void recycleBuffer(byte[] buf) {
            if (buf != null && buf.length == PAYLOAD_SIZE) {
                synchronized (Packet.class) {
                    if (bufferPool.size() < 50) {
                        bufferPool.push(buf);
                    }
                }
            }
        }

        /**
         * The whole array becomes the payload; a null array leaves offset and size unchanged.
         */
        public void setData(byte[] data) {
            this.data = data;
            if (data != null) {
                offset = 0;
                size = data.length;
            }
        }

        public void setAttachment(Object attachment) {
            this.attachment = attachment;
        }

        /**
         * Starts sending a packet over 4096 bytes. The head frame shares this packet's data and
         * covers its first 4079 bytes, leaving room for the embedded header. id is the split
         * sequence id the receiver uses to key reassembly.
         */
        public Packet split(int id) {
            if (this.size <= PAYLOAD_SIZE) {
                throw new IllegalAccessError("Can't split small packet!");
            }
            Packet p = obtainFull(TYPE_SPLIT, id, SPLIT_HEAD);
            p.data = data;
            p.offset = offset;
            p.size = PAYLOAD_OFFSET;
            splitHead = p;
            return p;
        }
    }

    /**
     * Writes the 17-byte header big-endian. Example: type 4, id 0, subType 0, size 4096 gives byte
     * 04, then 00 00 00 00, then 00 00 00 00, then 00 00 10 00, then the four bytes of type xor
     * MAGIC.
     */
    private static void writeHeader(byte[] buf, byte type, int id, int subType, int size) {
        buf[0] = type;
        buf[1] = (byte)(id >> 24 & 0xff);
        buf[2] = (byte)(id >> 16 & 0xff);
        buf[3] = (byte)(id >> 8 & 0xff);
        buf[4] = (byte)(id & 0xff);
        buf[5] = (byte)(subType >> 24 & 0xff);
        buf[6] = (byte)(subType >> 16 & 0xff);
        buf[7] = (byte)(subType >> 8 & 0xff);
        buf[8] = (byte)(subType & 0xff);
        buf[9] = (byte)(size >> 24 & 0xff);
        buf[10] = (byte)(size >> 16 & 0xff);
        buf[11] = (byte)(size >> 8 & 0xff);
        buf[12] = (byte)(size & 0xff);

        // The type byte is sign-extended before the xor. The receiver computes buf[0] ^ MAGIC the
        // same way, so the check matches for any type value.
        int all = type ^ Packet.MAGIC;

        buf[13] = (byte)(all >> 24 & 0xff);
        buf[14] = (byte)(all >> 16 & 0xff);
        buf[15] = (byte)(all >> 8 & 0xff);
        buf[16] = (byte)(all & 0xff);
    }

    /**
     * Log name for a CODE_* value; any other value becomes unknow- followed by the number.
     */
    public static String disconnectReasonName(int code) {
        switch (code) {
            case Error.CODE_CONNECTION_FAILED:{
                return "connection";
            }
            case Error.CODE_KEEP_ALIVE_TIMEOUT:{
                return "keep-alive";
            }
            case Error.CODE_PEER_DISCONNECT:{
                return "peer-disconnect";
            }
            case Error.CODE_SELF_DISCONNECT:{
                return "self-disconnect";
            }
            case Error.CODE_PROTOCOL:{
                return "protocol";
            }
            default:{
                return "unknow-" + code;
            }
        }
    }

    /**
     * Joins the names of the set flags with commas and trims the trailing separator, so flags 1
     * gives close-wire and 0 gives an empty string.
     */
    public static String flagsToString(int flags) {
        StringBuilder sb = new StringBuilder();
        if ((flags & Error.FLAG_CLOSE_WIRE) != 0) {
            sb.append("close-wire, ");
        }
        int last = sb.length();
        if (last != 0) {
            sb.delete(last - 2, last);
        }
        return sb.toString();
    }

    /**
     * Names a PACKET_CODE_* value carried in an error packet's subType.
     */
    public static String codeToString(int code) {
        switch (code) {
            case Error.PACKET_CODE_PROTOCOL:{
                return "protocol";
            }
            default:{
                return "unknow-"+code;
            }
        }
    }

    /**
     * Verbose log of one packet through the configured describer. A null description logs a fixed
     * marker. A multi-line description logs its first line with the message, then each further
     * line as its own entry, indented under the same tag, address and size prefix.
     */
    private static void logPacket(SocketWire wire, String msg, Packet packet, Object attachment) {
        String str = wire.describer.describe(packet, attachment);
        if (str == null) {
            Log.v(wire.tag, String.format(Locale.CHINA, "%s[%s:%d %-4d] %s: null packet!",
                    TAG, wire.host, wire.port, packet.size, msg));
        } else if (str.split("\n").length == 1) {
            Log.v(wire.tag, String.format(Locale.CHINA, "%s[%s:%d %-4d] %s: %s",
                    TAG, wire.host, wire.port, packet.size, msg, str));
        } else {
            String prefix = String.format(Locale.CHINA, "%s[%s:%d %-4d]",
                    TAG, wire.host, wire.port, packet.size);
            Log.v(wire.tag, prefix + ' ' + msg + " : " + str.split("\n")[0]);
            String[] lines = str.split("\n");
            for (int i = 1; i < lines.length; i++) {
                Log.v(wire.tag, prefix + "   " + lines[i]);
            }
        }
    }

    /**
     * Reads four bytes at offset as a big-endian int; for example, 00 00 10 00 reads as 4096.
     */
    public static int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 24)
                | ((buf[offset + 1] & 0xff) << 16)
                | ((buf[offset + 2] & 0xff) << 8)
                | (buf[offset + 3] & 0xff);
    }

    public static interface PacketDescriber {
        /**
         * 1. 打印包不要换行
         * 2. 要处理所有的包类型,包括空包
         * @param packet 输出的packet
         * @param attachment packet附着数据
         * @return 打印出来的字符串
         */
        public String describe(Packet packet, Object attachment);
    }

    /**
     * Fallback describer: names each frame type, expands connection, split and error fields, and
     * returns null for any other type.
     */
    public static class DefaultDescriber implements PacketDescriber {
        @Override
        public String describe(Packet packet, Object attachment) {
            if (packet == null) {
                return "null";
            }
            switch (packet.type) {
                case Packet.TYPE_CONNECTION: {
                    return "connect{version:" + packet.id + ", maxPacketSize:" + packet.subType + "}";
                }
                case Packet.TYPE_KEEP_ALIVE: {
                    return "keepAlive";
                }
                case Packet.TYPE_KEEP_ALIVE_ACK: {
                    return "keepAliveAck";
                }
                case Packet.TYPE_MSG: {
                    return "msg";
                }
                case Packet.TYPE_SPLIT: {
                    // For a split head, attachment is the big packet, and count and lastSize give
                    // how many frames it takes and the payload of the last one. Example: size
                    // 10000 gives length 10017 and last = 10017 % 4096 = 1825, so count is 10000 /
                    // 4096 + 1 = 3, which is one head plus two bodies.
                    if (packet.subType == Packet.SPLIT_HEAD) {
                        int length = HEADER_SIZE + ((Packet) attachment).size;
                        int last = length % PAYLOAD_SIZE;
                        int count;
                        if (last == 0) {
                            count = ((Packet) attachment).size / PAYLOAD_SIZE;
                        } else {
                            count = ((Packet) attachment).size / PAYLOAD_SIZE + 1;
                        }
                        return "splitMsg{id:" + packet.id + ", type:head"
                                + ", packet:"
                                + describe((Packet) attachment, null)
                                + ", size:"
                                + ((Packet) attachment).size
                                + ", count:"
                                + count
                                + ", lastSize:"
                                + (last == 0 ? PAYLOAD_SIZE : last)
                                + "}";

                    } else if (packet.subType == Packet.SPLIT_BODY) {
                        return "splitMsg{id:" + packet.id + ", type:body}";
                    } else {
                        return "splitMsg{id:" + packet.id + ", type:unknow-" + packet.subType + "}";
                    }
                }
                case Packet.TYPE_ERROR: {
                    // An error packet's id holds flags, its subType the code, and its data the
                    // message text, as sendError builds it.
                    return "error{flag:" + SocketWire.flagsToString(packet.id)
                            + ", code:" + SocketWire.codeToString(packet.subType)
                            + ", detail:" + (packet.data != null ? new String(packet.data) : null)
                            + "}";

                }
                default: {
                    return null;
                }
            }
        }
    }
}
