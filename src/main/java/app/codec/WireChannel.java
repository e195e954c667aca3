/*
 * Runs a framed packet link over a connection that subclasses open, close and expose as streams,
 * with client and server roles. A receive thread on its own MessageLoop reads 17-byte headers,
 * checks them, puts split frames back together, decodes payloads with the codec and posts each
 * packet to the main thread. A send thread drains a blocking queue, encodes payloads there and
 * splits any over 4096 bytes into chunk frames. The main thread owns the state, the connect and
 * keep-alive timers and the listener callbacks. Errors from either worker thread are posted back
 * to the main thread, where onError resets the connection.
 */
package app.codec;

import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.channel2.StateNames;
import app.channel2.UpdateListeners;
import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.ObjectTask;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;
import app.message.PooledPair;
import app.message.PooledValue;
import app.message.UnaryRunner;

import app.util.CommonUtils;
import app.util.IoUtils;
import app.util.Logger;

import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Whether this end is a server is fixed by the constructor: a connection passed in means server,
 * and a null one means the client opens its own in doConnect.
 */
public abstract class WireChannel implements UpdateListeners {
	protected final String tag;
	protected final String name;
	public final boolean server;
	/**
	 * Bound to the main looper; state, timers and listener calls all run on this loop.
	 */
	protected final MessageLoop mainHandler;
	/**
	 * Encodes on the send thread and decodes on the receive thread, so it is used from two
	 * threads.
	 */
	private final BinaryCodec codec;
	/**
	 * Posted by handlePacket on the receive thread so that onPacket runs on the main thread with
	 * the Packet wrapped in a PooledValue.
	 */
	private final static UnaryRunner packetReceivedTask = new UnaryRunner(WireChannel.class, "didReceivePacket") {
		@Override
		public Object run(Object object, PoolableObject arg) {
			return invokeDidReceivePacket((WireChannel) object, (PooledValue) arg);
		}

		public Void invokeDidReceivePacket(WireChannel channel, PooledValue packet) {
			channel.onPacket((Packet) packet.value);
			return null;
		}
	};
	/**
	 * Server mode only: start posts this to receiverQueue so that receiveLoop runs on that loop's
	 * thread.
	 */
	private final static UnaryRunner receiveTask = new UnaryRunner(WireChannel.class, "receivePacket") {
		public Void invokeReceivePacket(WireChannel channel, PooledValue conn) {
			channel.receiveLoop(conn.value);
			return null;
		}

		@Override
		public Object run(Object object, PoolableObject arg) {
			return invokeReceivePacket((WireChannel) object, (PooledValue) arg);
		}
	};
	/**
	 * Carries the connection opened by doConnect back to the main thread.
	 */
	private final static UnaryRunner connectedTask = new UnaryRunner(WireChannel.class, "didConnected") {
		@Override
		public Object run(Object object, PoolableObject arg) {
			return invokeConnected((WireChannel) object, (PooledValue) arg);
		}

		public Void invokeConnected(WireChannel channel, PooledValue connection) {
			channel.onConnected(connection.value);
			return null;
		}
	};

	/**
	 * This IOException subtype marks protocol violations, so receiveLoop reports reason 5 for it
	 * rather than reason 3; packet is null when the first header itself fails its check.
	 */
	private static class PacketException extends IOException {
		public final String message;
		public final Packet packet;

		private PacketException(String message, Packet packet) {
			this.message = message;
			this.packet = packet;
		}
	}

	/**
	 * Used only by readPacket on the receive thread; its 17 bytes are type(1), id(4), arg(4),
	 * size(4) and check(4), matching the offsets 0, 1, 5, 9 and 13.
	 */
	private byte[] headerBuffer = new byte[17];
	// 收到的分隔包, 按 id 暂存
	private SparseArray<Packet> splitPackets = new SparseArray<>();
	// 分隔包声明的总长度, 按 id 暂存
	private SparseIntArray splitTotals = new SparseIntArray();

	/**
	 * Builds debug text; payload is the inner data Packet for a split head and the decoded object
	 * for type 4, and unknown types give null.
	 */
	private static String describePacket(Packet packet, Object payload) {
		if (packet == null) return "null";
		switch (packet.type) {
			case 1:
				int version = packet.id;
				return "connect{version:" + version + ", maxPacketSize:" + packet.arg + "}";

			case 2:
				return "keepAlive";
			case 3:
				return "keepAliveAck";

			case 5:
				int arg = packet.arg;
				switch (arg) {
					case 1: {
						Packet data = (Packet) payload;
						int dataSize = data.size;
						int partCount;
						int tailPackSize;
						// Part count and tail size of the split message, e.g. dataSize 10000:
						// (10000+17)%4096 = 1825, so partCount = 2+1 = 3 and lastSize = 1825.
						int mode = (dataSize + 17) % 4096;
						if (mode == 0) {
							partCount = dataSize / 4096;
							tailPackSize = 4096;
						} else {
							partCount = dataSize / 4096 + 1;
							tailPackSize = mode;
						}

						return "splitMsg{id:" + packet.id + ", type:head"
							+ ", packet:" + data.id
							+ ", size:" + data.size
							+ ", count:" + partCount
							+ ", lastSize:" + tailPackSize + "}";
					}

					case 2:
						return "splitMsg{id:" + packet.id + ", type:body}";
					default:
						return "splitMsg{id:" + packet.id + ", type:unknow-" + packet.arg + "}";
				}

			case 6: {
				String content = packet.data == null ? null : new String(packet.data);
				return "error{flag:" + describeFlags(packet.id)
					+ ", code:" + describeErrorCode(packet.arg)
					+ ", detail:" + content + "}";
			}
			case 4:
				// Type 4 text comes from the payload's toString, so this case depends on a payload
				// being present.
				return payload.toString();

			default:
				return null;
		}
	}

	/**
	 * A one-line description is logged as is; a multi-line one is logged line by line, with
	 * continuation lines indented under a shared prefix.
	 */
	private static void logPacket(WireChannel self, String tag, Packet packet, Object data) {
		String s = describePacket(packet, data);
		if (s == null) {
			String log = String.format(Locale.CHINA, "%s[%-4d] %s: null packet!",
				self.name, packet.size, tag);
			Log.v(self.tag, log);
			return;
		}

		String[] lines = s.split("\n");
		if (lines.length == 1) {
			String log = String.format(Locale.CHINA, "%s[%-4d] %s: %s",
				self.name, packet.size, tag, s);
			Log.v(self.tag, log);
		} else {
			String first = String.format(Locale.CHINA, "%s[%-4d]", self.tag, packet.size);
			Log.v(self.tag, first + " " + tag + " : " + lines[0]);

			for (int i = 1, len = lines.length; i < len; ++i) {
				Log.v(self.tag, first + "   " + lines[i]);
			}
		}
	}

	/**
	 * Runs on the receive thread. Each frame's size must be 0..4096. A split head (type 5, arg 1)
	 * holds a nested 17-byte header for the real packet plus its first 4079 bytes (17+4079=4096),
	 * and both are stored under the split id. Split bodies (arg 2) are appended until the declared
	 * total is reached, and then the assembled packet is returned. Until then the type-5 frame
	 * itself is returned, and handlePacket drops it.
	 */
	private Packet readPacket(InputStream ins) throws IOException {
		StreamUtil.readFully(ins, headerBuffer);

		// 包头: [0]类型 [1]id [5]参数 [9]数据长度 [13]校验
		int magic = StreamUtil.readInt(headerBuffer, 13);
		// The check field must equal the type byte XORed with a fixed constant; a mismatch ends
		// the loop as a protocol error.
		int expectMagic = headerBuffer[0] ^ 0x4541524c;
		if (magic != expectMagic) {
			throw new PacketException("Packet magic error!" + magic + " vs " + expectMagic, null);
		}

		Packet packet = Packet.create(headerBuffer[0],
			StreamUtil.readInt(headerBuffer, 1),
			StreamUtil.readInt(headerBuffer, 5));
		packet.size = StreamUtil.readInt(headerBuffer, 9);
		if (packet.size < 0) {
			throw new PacketException("packet data size invalid:" + packet.size, packet);
		}
		// 4096 is also the max size exchanged in the connect packet and enforced by handlePacket.
		if (packet.size > 4096) {
			throw new PacketException("packet data size too big:" + packet.size +
				" vs 4096", packet);
		}

		// 分隔包
		if (packet.type == 5) {
			// 收到第一个分隔包头
			if (packet.arg == 1) {
				// Head frames always carry exactly one full 4096-byte frame.
				if (packet.size != 4096) {
					throw new PacketException("Split packet length not 4096", packet);
				}

				StreamUtil.readFully(ins, headerBuffer);
				magic = StreamUtil.readInt(headerBuffer, 13);
				expectMagic = headerBuffer[0] ^ 0x4541524c;
				if (magic != expectMagic) {
					throw new PacketException("Packet magic error2:" + magic + " vs " + expectMagic, packet);
				}

				Packet headData = Packet.create(headerBuffer[0],
					StreamUtil.readInt(headerBuffer, 1),
					StreamUtil.readInt(headerBuffer, 5));

				// The nested header's size is the whole payload length; it can't be below 4079
				// because the head already holds that many bytes.
				int totalSize = StreamUtil.readInt(headerBuffer, 9);
				if (totalSize < 4079) {
					throw new PacketException("Split packet total size invalid:" + totalSize, packet);
				}
				splitTotals.put(packet.id, totalSize);
				// Only the head's share is allocated at first; later chunks grow the array.
				headData.data = new byte[4079];
				StreamUtil.readFully(ins, headData.data, 4079);

				if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "receive s-packet", headData, packet);

				headData.offset = 0;
				headData.size = 4079;

				splitPackets.put(packet.id, headData);
			} else if (packet.arg == 2) {
				Packet headData = splitPackets.get(packet.id);
				if (headData == null) {
					throw new PacketException("Split packet[" + packet.id + "] not exist", packet);
				} else if (splitTotals.get(packet.id) < headData.size + packet.size) {
					throw new PacketException("Split packet[" + packet.id + "] out of bound", packet);
				}
				if (headData.data.length < headData.size + packet.size) {
					// Grows by doubling, but at least to the needed size and at most to the total,
					// e.g. total 10000, size 4079, chunk 4096: max(8175, 8158) = 8175, then
					// min(10000, 8175) = 8175; the next 1825-byte chunk needs 10000, doubling
					// gives 16350, capped to 10000.
					headData.data = Arrays.copyOf(headData.data, Math.min(splitTotals.get(packet.id),
						Math.max(headData.size + packet.size, headData.data.length * 2)));
				}

				StreamUtil.readFully(ins, headData.data, headData.size, packet.size);

				headData.size = headData.size + packet.size;

				if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "receive s-packet", packet, headData);

				// When complete, both maps drop the id so it can be reused, and the payload is
				// decoded with the inner packet's id.
				if (headData.size == splitTotals.get(packet.id)) {
					splitPackets.remove(packet.id);
					splitTotals.delete(packet.id);
					headData.payload = codec.decode(headData.id, headData.data, headData.size);
					return headData;
				}
				return packet;
			} else {
				return packet;
			}
		} else if (packet.size > 0) {
			// Only non-split frames with data get a buffer; an empty frame keeps data null.
			packet.data = Packet.allocateBuffer();
			packet.offset = 0;
			StreamUtil.readFully(ins, packet.data, packet.size);
		}

		return packet;
	}

	/**
	 * Reasons as posted to onError: 1 connect or send failure, 2 keep-alive timeout, 3 read
	 * failure, 4 stop(), 5 protocol error or connect timeout.
	 */
	public static String describeReason(int reason) {
		switch (reason) {
			case 1:
				return "connection";
			case 2:
				return "keep-alive";
			case 3:
				return "peer-disconnect";
			case 4:
				return "self-disconnect";
			case 5:
				return "protocol";

			default:
				return "unknow-" + reason;
		}
	}

	/**
	 * Only bit 1 (close-wire) has a name; names are joined with ", " and the trailing separator is
	 * cut, so flags 0 gives an empty string.
	 */
	public static String describeFlags(int flags) {
		StringBuilder builder = new StringBuilder();
		if ((flags & 1) != 0) {
			builder.append("close-wire, ");
		}
		int length = builder.length();
		if (length != 0) {
			// 去掉末尾的 ", "
			builder.delete(length - 2, length);
		}
		return builder.toString();
	}

	/**
	 * Code 1 is the only named error code.
	 */
	public static String describeErrorCode(int code) {
		if (code != 1) {
			return "unknow-" + code;
		}
		return "protocol";
	}

	/**
	 * 读循环
	 */
	private void receiveLoop(Object connection) {
		// Reads until a read or handling error; the loop never exits normally. A handling failure
		// releases the packet first, and the PacketException catch must come before the
		// IOException catch because it is a subclass.
		if (!running) return;
		InputStream ins = null;
		try {
			ins = getInputStream(connection);
			while (true) {
				Packet packet = readPacket(ins);
				try {
					handlePacket(packet);
				} catch (IOException exp) {
					packet.release();
					throw exp;
				}
			}
		} catch (PacketException e) {
			// Closes the connection on this thread, then lets the main thread's onError reset
			// state and timers.
			closeConnection(connection);
			mainHandler.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, 5, e.message));
		} catch (IOException e) {
			closeConnection(connection);
			mainHandler.post(CallFactory.newBinaryTaskWithArgs(errorTask, this, 3, "Peer disconnect"));
		} finally {
			IoUtils.closeQuietly(ins);
		}
	}

	public void start(UpdateListeners.Listener listener) {
		// Main thread only, and ignored unless state is 1. running must be set before any posting,
		// because receiveLoop, sendLoop and enqueue return at once when it is false.
		CommonUtils.assertMainThread();
		if (state != 1) return;
		this.listener = listener;
		receiverQueue = MessageLoop.newNamed("receiver-" + name);
		running = true;
		if (server) {
			Logger.debugFormat(tag, "%s~ startup - server", name);
			// Server: reading starts at once, the peer must send its connect packet within 3000
			// ms, and the keep-alive watchdog is armed before the state moves to 3.
			receiverQueue.post(CallFactory.newUnaryTask(receiveTask, this, connection));
			ObjectTask timeoutTask = (ObjectTask) (connectTimer = CallFactory.newObjectTask(connectTimeoutTask, this));
			mainHandler.postDelayed(timeoutTask, 3000L);
			startSendThread(connection);
			scheduleAckTimeout();
			setState(3, "server-create");
		} else {
			Logger.debugFormat(tag, "%s~ startup - client", name);
			// Client: sendConnect queues doConnect on receiverQueue; the connection and send
			// thread come later in onConnected.
			sendConnect();
		}
	}

	/**
	 * 关闭链接
	 */
	public void stop() {
		// onError runs while running is still true, because it returns early otherwise and its
		// resetConnection needs enqueue to accept STOP_PACKET; the flag is cleared afterwards.
		onError(4, "self-disconnect");
		running = false;
		if (receiverQueue != null) {
			receiverQueue.quitSafely();
			receiverQueue = null;
		}
	}

	/**
	 * 表示此连接
	 */
	protected Object connection;

	/**
	 * Called from the receive, send and main threads.
	 */
	protected abstract void closeConnection(Object connection);

	private CancelableTask pingTimer;
	private CancelableTask connectTimer;
	private UpdateListeners.Listener listener;
	/**
	 * Unbounded queue; the main and receive threads add packets, and the send thread takes them
	 * and requeues split packets.
	 */
	private final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
	/**
	 * 1 is the initial and reset state, 3 means connected, 4 means ready after the first
	 * keep-alive exchange.
	 */
	private int state = 1;

	protected abstract Object openConnection() throws IOException;

	protected abstract InputStream getInputStream(Object connection) throws IOException;

	protected abstract OutputStream getOutputStream(Object connection) throws IOException;

	/**
	 * Locked because split ids are drawn on the send thread.
	 */
	private int nextPacketId() {
		synchronized (this) {
			return packetIdSeq++;
		}
	}

	private int packetIdSeq;

	private MessageLoop receiverQueue;
	/**
	 * Volatile because the worker threads poll it while the main thread writes it.
	 */
	private volatile boolean running;

	/**
	 * The client's wait for an ack; after an ack the next keep-alive goes out keepAliveTimeoutMs
	 * later, and the server's watchdog waits for the sum of both.
	 */
	private long keepAliveInterval = 5000L;
	private long keepAliveTimeoutMs = 10000L;

	/**
	 * Each runner calls a no-argument channel method when posted; both run overloads lead to the
	 * same call.
	 */
	private static class ObjectRunners {
		static final ObjectRunner connectTask = new ObjectRunner(WireChannel.class, "connect") {
			@Override
			public Object run(Object channel, PoolableObject arg) {
				return invokeConnect((WireChannel)channel, (PooledEmptyArgs)arg);
			}

			@Override
			public Object run(Object channel, PooledEmptyArgs args) {
				return invokeConnect((WireChannel) channel, args);
			}

			public Void invokeConnect(WireChannel channel, PooledEmptyArgs args) {
				channel.doConnect();
				return null;
			}
		};
		static final ObjectRunner keepAliveTimeoutTask = new ObjectRunner(WireChannel.class, "didWaitKeepAliveTimeout") {
			@Override
			public Object run(Object channel, PoolableObject arg) {
				return invokeKeepAliveTimeout((WireChannel)channel, (PooledEmptyArgs)arg);
			}

			@Override
			public Object run(Object channel, PooledEmptyArgs args) {
				return invokeKeepAliveTimeout((WireChannel) channel, args);
			}

			public Void invokeKeepAliveTimeout(WireChannel channel, PooledEmptyArgs args) {
				channel.onKeepAliveTimeout();
				return null;
			}
		};
		static final ObjectRunner keepAliveTask = new ObjectRunner(WireChannel.class, "keepAlive") {
			@Override
			public Object run(Object channel, PoolableObject arg) {
				return invokeKeepAlive((WireChannel)channel, (PooledEmptyArgs)arg);
			}

			@Override
			public Object run(Object channel, PooledEmptyArgs args) {
				return invokeKeepAlive((WireChannel) channel, args);
			}

			public Void invokeKeepAlive(WireChannel channel, PooledEmptyArgs args) {
				channel.sendKeepAlive();
				return null;
			}
		};
		static final ObjectRunner connectTimeoutTask = new ObjectRunner(WireChannel.class, "didWaitConnectPacketTimeout") {
			@Override
			public Object run(Object channel, PoolableObject arg) {
				return invokeConnectTimeout((WireChannel) channel, (PooledEmptyArgs) arg);
			}

			@Override
			public Object run(Object channel, PooledEmptyArgs args) {
				return invokeConnectTimeout((WireChannel) channel, args);
			}

			public Void invokeConnectTimeout(WireChannel channel, PooledEmptyArgs args) {
				channel.onConnectTimeout();
				return null;
			}
		};
	}

	private static final ObjectRunner connectTask = ObjectRunners.connectTask;
	private static final ObjectRunner connectTimeoutTask = ObjectRunners.connectTimeoutTask;
	private static final ObjectRunner keepAliveTimeoutTask = ObjectRunners.keepAliveTimeoutTask;
	private static final ObjectRunner keepAliveTask = ObjectRunners.keepAliveTask;

	// 通知写线程退出的标记包
	private static final Packet STOP_PACKET = new Packet();

	/**
	 * 写循环
	 */
	private void sendLoop(Object connection) {
		// Runs on the send thread until STOP_PACKET, running is cleared, a close-wire error packet
		// is sent, or a write fails.
		if (!running) return;
		OutputStream out = null;
		try {
			out = getOutputStream(connection);
			final byte[] header = new byte[17];
			final LinkedBlockingQueue queue = this.sendQueue;
			while (true) {
				Packet packet;
				try {
					packet = (Packet) queue.take();
				} catch (InterruptedException e) {
					// An interrupted take gives null, which is skipped before the loop goes on.
					e.printStackTrace();
					packet = null;
				}

				if (packet == STOP_PACKET) {
					break;
				} else if (!running) {
					if (packet != null) {
						packet.release();
					}
					break;
				}

				// 非空包
				if (packet != null) {
					// 有内容
					if (packet.data == null && packet.payload != null) {
						try {
							// Payloads are encoded lazily here, so size is known only after
							// encoding.
							packet.data = codec.encode(packet.id, packet.payload);
							packet.offset = 0;
							packet.size = packet.data == null ? 0 : packet.data.length;
						} catch (IOException e) {
							e.printStackTrace();
							// An encode failure skips this packet and the loop keeps sending.
							continue;
						}
					}

					// 需要拆包?
					int size = packet.size;
					// Only sizes above 4096 are split; exactly 4096 goes as one frame, matching
					// the reader's bound.
					if (size > 4096) {
						// 创建子包
						if (packet.splitHead == null) {
							// First pass: a split head header with size 4096, then the real
							// packet's header with its full size, then the head's data, the layout
							// readPacket expects.
							Packet head = packet.splitHead(nextPacketId());

							// 发包头和需要拆的包
							StreamUtil.writeHeader(header, head.type, head.id, head.arg, 4096);
							out.write(header);

							StreamUtil.writeHeader(header, packet.type, packet.id, packet.arg, packet.size);
							out.write(header);
							out.write(head.data, head.offset, head.size);

							// Requeued behind packets already waiting, so other traffic
							// interleaves with the chunks.
							enqueue(packet);
							if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "s-packet send", head, packet);
						} else {
							Packet child = packet.nextChunk();
							StreamUtil.writeHeader(header, child.type, child.id, child.arg, child.size);
							out.write(header);
							out.write(child.data, child.offset, child.size);

							if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "s-packet send", child, packet);

							// 还有子包
							if (packet.splitHead != null) {
								enqueue(packet);
							} else {
								if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "big packet send",
									packet, packet.payload);
								packet.release();
							}
						}
					} else {
						StreamUtil.writeHeader(header, packet.type, packet.id, packet.arg, packet.size);
						out.write(header);
						size = packet.size;
						if (size > 0) {
							out.write(packet.data, packet.offset, size);
						}

						if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "packet send", packet, packet.payload);
						packet.release();

						// 带 close-wire 标记的错误包发出后关闭连接
						if (packet.type == 6 && (packet.id & 1) != 0) {
							closeConnection(connection);
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			// A write failure becomes reason 1, with the message prefixed by "send/".
			mainHandler.post(CallFactory.newBinaryTaskWithArgs(errorTask, this,
				1, "send/" + e.getMessage()));
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * Main thread only, and does nothing without a connection. It closes and forgets the
	 * connection, wakes the send thread with STOP_PACKET and cancels both timers.
	 */
	private void resetConnection() {
		CommonUtils.assertMainThread();
		Object connection = this.connection;
		if (connection == null) return;
		closeConnection(connection);
		this.connection = null;
		enqueue(STOP_PACKET);
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	private void enqueue(Packet packet) {
		// Packets are dropped without notice after stop.
		if (!running) return;
		try {
			sendQueue.put(packet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void startSendThread(Object connection) {
		// One send thread per connection, bound to the connection passed in.
		new Thread(tag + "-send-" + name) {
			@Override
			public void run() {
				sendLoop(connection);
			}
		}.start();
	}

	/**
	 * Runs on receiverQueue, so the blocking open stays off the main thread; on success this same
	 * thread then becomes the receive loop for the connection.
	 */
	private void doConnect() {
		if (!running) return;
		Object connection;
		try {
			connection = openConnection();
			mainHandler.post(CallFactory.newUnaryTask(connectedTask, this, connection));
		} catch (IOException e) {
			// 连接异常
			mainHandler.post(CallFactory.newBinaryTaskWithArgs(errorTask, this,
				1, "connect/" + e.getMessage()));
			// An open failure is reported as reason 1 and no receive loop starts.
			return;
		}
		receiveLoop(connection);
	}

	private void onConnected(Object connection) {
		// If stop() ran while the connection was opening, the connection is closed instead of
		// used.
		if (!running) {
			closeConnection(connection);
			return;
		}
		if (Logger.isLoggable(tag, Log.DEBUG)) Logger.debugFormat(tag, "%s connect succeed!", name);

		this.connection = connection;
		// The connect packet enqueued by sendConnect has waited in the queue, so it is the first
		// packet this thread writes.
		startSendThread(connection);
		setState(3, "connect");
		sendKeepAlive();
	}

	/**
	 * Carries a reason and message from the worker threads to onError on the main thread.
	 */
	private static final BinaryRunner errorTask = new BinaryRunner(WireChannel.class, "didError") {
		public Void invokeError(WireChannel channel, PooledPair args) {
			channel.onError((Integer) args.first, (String) args.second);
			return null;
		}

		@Override
		public Object run(Object object, PoolableObject args) {
			return invokeError((WireChannel) object, (PooledPair) args);
		}
	};

	protected void sendConnect() {
		// Skipped once connected or ready; it cancels stale timers before starting a new attempt.
		if (state == 3 || state == 4) return;
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		receiverQueue.post(CallFactory.newObjectTask(connectTask, this));
		// Id 1 and arg 4096 are what handlePacket on the peer checks as wire version and max
		// packet size.
		Packet connPacket = Packet.create((byte) 1, 1, 4096);
		enqueue(connPacket);
	}

	/**
	 * 断开连接时发回调
	 */
	protected abstract void onDisconnected(int reason, String message);

	/**
	 * Main thread; ignored after stop. Pending packets are discarded first. Reason 4 and every
	 * server-side error return the state to 1. Other client errors call onDisconnected and leave
	 * the state to the subclass.
	 */
	private void onError(Integer reason, String message) {
		if (!running) return;
		sendQueue.clear();
		if (reason == 4) {
			if (Logger.isLoggable(tag, Log.DEBUG)) Logger.debugFormat(tag, "%s~ %s!", name,
				describeReason(reason));
			resetConnection();
			setState(1, message);
		} else {
			if (server) {
				// 这里不暴露断线事件
				if (Logger.isLoggable(tag, Log.WARN)) Logger.warnFormat(tag, "%s~ error[%s] - %s!", name,
					describeReason(reason), message);
				resetConnection();
				setState(1, message);
			} else {
				resetConnection();
				onDisconnected(reason, message);
			}
		}
	}

	/**
	 * Server watchdog: the next keep-alive must arrive within 5000+10000 = 15000 ms, and each
	 * keep-alive re-arms it.
	 */
	private void scheduleAckTimeout() {
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
		ObjectTask task = (ObjectTask) (pingTimer = CallFactory.newObjectTask(keepAliveTimeoutTask, this));
		mainHandler.postDelayed(task, keepAliveInterval + keepAliveTimeoutMs);
	}

	protected void setState(int state, String message) {
		// Same-state calls are ignored, so the listener sees each transition once.
		if (this.state == state) return;
		if (Logger.isLoggable(tag, Log.DEBUG)) {
			Logger.debugFormat(tag, "%s~ state changed: %s -> %s", name,
				StateNames.describe(this.state), StateNames.describe(state));
		}
		this.state = state;
		if (listener != null) {
			listener.onRemove(this, state, message);
		}
	}

	/**
	 * Main thread. A connect packet stops the server's connect timer. On the client an ack cancels
	 * the ack timeout, moves the state from 3 to 4 and schedules the next keep-alive. On the
	 * server a keep-alive does the same move and re-arms the watchdog. Other packets go to the
	 * listener and are then released.
	 */
	private void onPacket(Packet packet) {
		if (!running) {
			packet.release();
			return;
		}
		byte type = packet.type;
		if (type == 1) {
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer = null;
			}
		} else if (type == 3) {
			if (server) return;

			if (pingTimer != null) {
				pingTimer.cancel();
				pingTimer = null;
			}

			if (state == 3) {
				setState(4, "ready");
			}

			pingTimer = mainHandler.postDelayed(CallFactory.newObjectTask(
				keepAliveTask, this), keepAliveTimeoutMs);
		} else if (type == 2) {
			if (!server) return;
			if (state == 3) {
				setState(4, "ready");
			}
			scheduleAckTimeout();
		} else {
			if (listener != null) {
				listener.onUpdate(this, packet.id, packet.payload);
			}
			packet.release();
		}
	}

	private void onConnectTimeout() {
		if (!running) return;
		connectTimer = null;
		// A missing connect packet is a protocol error (reason 5).
		onError(5, "wait connect packet time out!");
	}

	private void onKeepAliveTimeout() {
		// Cleared before the running check, so a stale reference never outlives the task.
		pingTimer = null;
		if (!running) return;
		onError(2, "wait keep alive time out:" +
			keepAliveInterval + " ms");
	}

	/**
	 * Client: a keep-alive sent at t=0 must be acked by t=5000 or reason 2 follows; an ack at
	 * t=100 schedules the next one at t=10100.
	 */
	private void sendKeepAlive() {
		if (!running) return;
		Packet keepAlive = Packet.create((byte) 2);
		try {
			sendQueue.put(keepAlive);
		} catch (InterruptedException ignore) {
		}
		ObjectTask task = (ObjectTask) (pingTimer = CallFactory.newObjectTask(keepAliveTimeoutTask, this));
		mainHandler.postDelayed(task, keepAliveInterval);
	}

	/**
	 * Receive thread. Only a server may receive keep-alives, and each gets an ack queued straight
	 * from this thread. A connect packet must match version 1 and size 4096. Type-5 frames are
	 * dropped here. Everything else is decoded if it has data and then posted to onPacket.
	 */
	private void handlePacket(Packet packet) throws IOException {
		if (packet.type == 2) {
			if (!server) {
				throw new PacketException("Server end send keep alive", packet);
			}

			// 对端发的保活连接, 收到回个应答包
			Packet ack = Packet.create((byte) 3);
			enqueue(ack);
		} else if (packet.type == 1) {
			if (packet.id != 1) {
				throw new PacketException("Not support different wire version:" + packet.id +
					" vs 1", packet);
			} else if (packet.arg != 4096) {
				throw new PacketException("Not support different packet max size:" + packet.arg +
					" vs 4096", packet);
			}
		} else if (packet.type == 5) {
			// 收到的分段真实包, 没用
			return;
		}

		if (packet.size > 0) {
			packet.payload = codec.decode(packet.id, packet.data, packet.size);
		}

		if (Logger.isLoggable(tag, Log.DEBUG)) logPacket(this, "receive packet", packet, packet.payload);

		mainHandler.post(CallFactory.newUnaryTask(packetReceivedTask, this, packet));
	}

	public WireChannel(String tag, String name, BinaryCodec codec, Object connection) {
		// The main looper is used whatever thread constructs the channel.
		mainHandler = MessageLoop.forLooper(Looper.getMainLooper());
		this.tag = tag;
		this.name = name;
		this.connection = connection;
		this.server = connection != null;
		this.codec = codec;
	}
}
