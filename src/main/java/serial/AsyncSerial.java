/*
 * Runs serial commands one at a time over a transport and also delivers data the device sends on
 * its own. Main-thread code queues commands, a writer looper writes them, and a dedicated reader
 * thread collects incoming bytes. The reader offers those bytes first to the current command's
 * parser and then, in priority order, to the registered unsolicited parsers. All results come back
 * to the main thread through callbackHandler, which owns the pending queue and advances it when a
 * command completes, times out, or finishes writing without a parser. The constructor and
 * sendAsync/addParser must run on the main thread, and sendSync must run off it.
 */
package serial;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.util.CommonUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 串口异步通信实现，基于HandlerThread
 */
public class AsyncSerial {
    /**
     * Called on the main thread with the result id and payload that a matching PrioritizedParser
     * stored through setResult.
     */
    public interface UnsolicitedListener {
        public void onEvent(int resultId, Object payload);
    }

    public final static class SerialConfig {
        /**
         * Default wait in ms for a parser-backed reply, used when the command's own timeout is -1.
         */
        public final long timeout;
        /**
         * Looper for writes; when null, the constructor starts its own writer thread.
         */
        public final Looper looper;
        /**
         * Minimum gap in ms between the last read or write activity and the next write.
         */
        public final long writeInterval;
        /**
         * Number of bytes requested per read unless a parser asks for a different count.
         */
        public final int bufferSize;
        public final UnsolicitedListener listener;
        private SerialConfig(long timeout
                , Looper looper
                , long writeInterval
                , int bufferSize
                , UnsolicitedListener listener) {
            this.timeout = timeout;
            this.looper = looper;
            this.writeInterval = writeInterval;
            this.bufferSize = bufferSize;
            this.listener = listener;
        }

        public static final class ConfigBuilder {
            /**
             * Defaults are a 5000 ms timeout, a 20 ms write gap, 100-byte reads and no looper.
             * Only the listener has a setter, so a built config always keeps these values.
             */
            private long timeout = 5000;
            private Looper looper;
            private long writeInterval = 20;
            private int bufferSize = 100;
            private UnsolicitedListener listener;
            public ConfigBuilder() {}

            public SerialConfig build() {
                return new SerialConfig(timeout, looper, writeInterval, bufferSize, listener);
            }

            public ConfigBuilder setListener(UnsolicitedListener listener) {
                this.listener = listener;
                return this;
            }
        }
    }

    private final SerialTransport transport;
    public final SerialConfig config;
    private final HandlerThread writerThread;

    private final Handler callbackHandler;
    private final Handler writeHandler;
    /**
     * FIFO of commands not yet started; it is touched only on the main thread, by sendAsync and
     * startNextCommand.
     */
    private final ArrayDeque pendingCommands = new ArrayDeque();

    /**
     * The command in flight, or null when idle; it is set and cleared on the main thread and read
     * by the reader and writer threads.
     */
    private volatile SerialCommand currentCommand;
    /**
     * Kept sorted by descending priority and guarded by this object's monitor; the reader works on
     * a copy that it refreshes when parsersChanged is set.
     */
    private final ArrayList parsers = new ArrayList();
    private volatile boolean parsersChanged = false;
    /**
     * Uptime of the last successful read or write, used to space out writes.
     */
    private volatile long lastActivityTime;

    private boolean released;

    /**
     * WRITE_COMMAND is handled by writeHandler; every other code goes to callbackHandler on the
     * main thread.
     */
    private static final int WRITE_DONE = 1;
    private static final int WRITE_COMMAND = 2;
    private static final int CMD_TIMEOUT = 3;
    private static final int CMD_COMPLETE = 4;
    private static final int UNSOLICITED = 5;
    private static final int ENQUEUE_COMMAND = 6;

    public AsyncSerial(SerialTransport transport, SerialConfig config) {
        CommonUtils.assertMainThread();
        // Every read and write goes through this wrapper, which logs written bytes as hex.
        this.transport = new LoggingTransport(transport);
        this.config = config;

        HandlerThread writerThread = null;
        Looper wloop = config.looper;
        // Without a supplied looper, writes run on a new "serial-write" thread so a blocking write
        // never stalls the main thread.
        if (wloop == null) {
            writerThread = new HandlerThread("serial-write");
            writerThread.start();
            wloop = writerThread.getLooper();
        }
        this.writerThread = writerThread;

        writeHandler = new Handler(wloop) {
            @Override
            public void handleMessage(Message msg) {
                handleWriteMessage(msg);
            }
        };
        callbackHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleCallbackMessage(msg);
            }
        };
        Thread readerThread = new Thread("serial-reader") {
            @Override
            public void run() {
                readLoop();
            }
        };
        readerThread.start();
    }

    /**
     * A command finishes only here, by clearing currentCommand and calling startNextCommand.
     * Messages about a command that is no longer current are dropped.
     */
    private void handleCallbackMessage(Message msg) {
        switch (msg.what) {
                case WRITE_DONE:
                {
                    // arg1: 1 写入成功，0 写入失败，两种情况都等待解析或超时
                    SerialCommand command = (SerialCommand) msg.obj;
                    if(command != currentCommand) {
                        return;
                    }
                    // Without a parser, the command ends once written. The callback gets response
                    // (null unless complete was called) and error (set by fail when the write
                    // threw).
                    if (command.parser == null) {
                        // 直接完成
                        if (command.callback != null) {
                            command.callback.onResult(command.response, command.error);
                        }
                        if (command.completion != null) {
                            command.completion.open();
                        }
                        currentCommand = null;
                        startNextCommand();
                        break;
                    }
                    // The timer starts only after the write, so queue time and write time are not
                    // counted; with the default config, -1 gives 5000 ms.
                    long timeout = command.timeout == -1 ? config.timeout : command.timeout;
                    callbackHandler.sendMessageDelayed(
                            callbackHandler.obtainMessage(CMD_TIMEOUT, command), timeout);
                    break;
                }
                case CMD_TIMEOUT:
                {
                    // 超时触发了
                    SerialCommand command = (SerialCommand) msg.obj;
                    if (command != currentCommand) {
                        return;
                    }
                    if (command.callback != null) {
                        command.callback.onResult(null, new SerialException(SerialException.TYPE_TIMEOUT));
                    }
                    currentCommand = null;
                    startNextCommand();
                    break;
                }
                case CMD_COMPLETE: {
                    SerialCommand command = (SerialCommand) msg.obj;
                    if (command != currentCommand) {
                        // 可能是上一条命令的indicator，可能找一个
                        return;
                    }
                    SerialCommand.CommandCallback callback = command.callback;
                    if (callback != null) {
                        callback.onResult(command.response, null);
                    }
                    // Only the current command can have a timeout pending, so removing all
                    // CMD_TIMEOUT messages cancels just its timer.
                    callbackHandler.removeMessages(CMD_TIMEOUT);
                    currentCommand = null;
                    startNextCommand();
                    break;
                }
                case UNSOLICITED: {
                    if (config.listener != null) {
                        config.listener.onEvent(msg.arg1, msg.obj);
                    }
                    break;
                }
                case ENQUEUE_COMMAND: {
                    // sendSync commands enter the queue here on the main thread with a null
                    // callback; the waiter gets its result through completion.
                    sendAsync((SerialCommand) msg.obj, null);
                    break;
                }
        }
    }

    /**
     * Runs on the reader thread. Each pass reads, unless the last parse just completed a frame and
     * bytes remain, and then offers the buffer to the parsers. Parser returns are: -2 need more
     * (the next read waits only 10 ms), -3 complete, a positive n (the next read requests n
     * bytes), and anything else meaning not claimed.
     */
    private void readLoop() {
        ReceiveBuffer rbBuffer = new ReceiveBuffer();
        int bufferSize = config.bufferSize;

        // Matching runs on this snapshot so the monitor is not held during parsing.
        final List<PrioritizedParser> copyParsers = new ArrayList<PrioritizedParser>(parsers);
        int ret = -1;
        // Read timeout in ms passed to the transport; bufferSize is the byte count.
        int readSize = 5000;
        loop:
        while (true) {
            // 刚解析出一条完整数据且缓冲区还有数据时，先不读，继续解析剩余数据
            if (rbBuffer.getSize() <= 0 || ret != RET_COMPLETE) {
                int bufSize = rbBuffer.getSize();
                try {
                    // After this call, bufSize holds the number of newly arrived bytes.
                    rbBuffer.readFrom(transport, bufferSize, readSize);
                    bufSize = rbBuffer.getSize() - bufSize;
                    // Nothing new arrived within the timeout, so it reads again without parsing.
                    if(bufSize <= 0) {
                        continue;
                    }
                    Log.v("AsyncSerial", "read buffer: " + CommonUtils.toHex(rbBuffer.copyRange(0, rbBuffer.getSize())));
                    lastActivityTime = SystemClock.uptimeMillis();
                    // Any data restores the full 5000 ms wait and the configured size, undoing a
                    // 10 ms wait or a size a parser asked for.
                    readSize = 5000;// 总是至少等待读到某些数据
                    bufferSize = config.bufferSize;
                } catch (SerialException e) {
                    e.printStackTrace();
                    // A transport error ends the reader thread, so nothing more is received.
                    return;
                }
            }

            // The volatile field is read once so one pass never mixes two commands.
            SerialCommand command = currentCommand;
            if (command != null && command.parser != null) {
                ret = command.parser.parse(command, rbBuffer);
                if (ret == RET_NEED_MORE) {
                    readSize = MIN_MORE_BUFFER_TIMEOUT;
                    continue;
                } else if (ret == RET_COMPLETE) {
                    // ret stays -3, so the next pass parses any leftover bytes before reading.
                    callbackHandler.obtainMessage(CMD_COMPLETE, command).sendToTarget();
                    continue;
                } else if (ret > 0) {
                    bufferSize = ret;
                    continue;
                }
            } else {
                ret = -1; // no existed command
            }
            // Uses the same monitor as the synchronized addParser.
            synchronized (AsyncSerial.this) {
                if(parsersChanged) {
                    parsersChanged = false;
                    copyParsers.clear();
                    copyParsers.addAll(parsers);
                }
            }
            boolean needMore = false;
            // Highest priority is tried first, and the first -2 stops the scan so lower parsers
            // never see a partial frame. The loop itself never discards bytes; only parsers remove
            // data, so unclaimed bytes stay buffered.
            for (PrioritizedParser parser : copyParsers) {
                ret = parser.match(rbBuffer);
                if(ret == RET_NEED_MORE) {
                    needMore = true;
                    break;
                } else if (ret == RET_COMPLETE) {
                    // result and payload are the fields the parser set during match, sent as arg1
                    // and obj.
                    callbackHandler.obtainMessage(UNSOLICITED, parser.result, 0, parser.payload).sendToTarget();
                    continue loop;
                } else if (ret > 0) {
                    bufferSize = ret;
                    continue loop;
                }
            }
            if(needMore) {
                readSize = MIN_MORE_BUFFER_TIMEOUT;
                continue;
            }
        }
    }

    /**
     * Parsers return these codes; atResponseParser uses the same literal values.
     */
    private static final int RET_NEED_MORE = -2;
    private static final int RET_COMPLETE = -3;
    private static final int MIN_MORE_BUFFER_TIMEOUT = 10;

    /**
     * Acts only when idle and the queue is not empty, making the queue head current; it is called
     * after each enqueue and each finish.
     */
    private void startNextCommand() {
        if(!pendingCommands.isEmpty() && currentCommand == null) {
            currentCommand = (SerialCommand)pendingCommands.pollFirst();
            // Keeps writeInterval since the last activity. With 20 ms and activity 5 ms ago the
            // write waits 15 ms. A gap beyond the interval writes at once.
            long writeDuration = SystemClock.uptimeMillis() - lastActivityTime;
            // A negative gap, which can occur when the reader stores a later time than the one
            // sampled here, also writes at once.
            if (writeDuration <= config.writeInterval && writeDuration >= 0) {
                writeHandler.sendMessageDelayed(
                        callbackHandler.obtainMessage(WRITE_COMMAND, currentCommand),
                        config.writeInterval - writeDuration);
            } else {
                writeHandler.obtainMessage(WRITE_COMMAND, currentCommand).sendToTarget();
            }
        }
    }

    /**
     * Runs on the writer looper. Success and failure both report WRITE_DONE to the main thread,
     * and a failure first records the error through fail, which wakes a sendSync waiter right
     * away.
     */
    private void handleWriteMessage(Message msg) {
        SerialCommand command = (SerialCommand) msg.obj;
        try {
            command.writer.write(transport, command.payload);
            // A write counts as activity, so the next write waits writeInterval after it.
            lastActivityTime = SystemClock.uptimeMillis();
            callbackHandler.obtainMessage(WRITE_DONE, 1, 0, command).sendToTarget();
        } catch (SerialException e) {
            command.fail(e);
            callbackHandler.obtainMessage(WRITE_DONE, 0, 0, command).sendToTarget();
        }
    }

    /**
     * A new parser goes before the first one with lower priority, so equal priorities keep
     * insertion order. For example, priorities [9,5,1] plus a new 5 give [9,5,5new,1]. A parser
     * already in the list is ignored.
     */
    public synchronized void addParser(PrioritizedParser parser) {
        CommonUtils.assertMainThread();
        if(released) {
            Log.w("AsyncSerial", "use after release!", new RuntimeException());
            return;
        }
        if(parsers.contains(parser)) {
            return;
        }
        if(!parsers.isEmpty()) {
            int size = parsers.size();
            for (int i = 0; i < size; i++) {
                PrioritizedParser p = (PrioritizedParser)parsers.get(i);
                if(p.priority < parser.priority) {
                    parsers.add(i, parser);
                    parsersChanged = true;
                    return;
                }
            }
        }
        parsers.add(parser);
        parsersChanged = true;
    }

    public void sendAsync(SerialCommand cmd, SerialCommand.CommandCallback callback) {
        CommonUtils.assertMainThread();
        if(released) {
            Log.w("AsyncSerial", "use after release!", new RuntimeException());
            return;
        }
        cmd.callback = callback;
        // Only waiting commands are checked, so the one in flight can be queued again.
        if (pendingCommands.contains(cmd)) {
            Log.e("AsyncSerial", "rpcAsync already queued rpc: " + cmd);
            return;
        }
        pendingCommands.addLast(cmd);
        startNextCommand();
    }

    /**
     * Blocks the calling thread while the main thread runs the command; the timeout covers
     * queueing, writing and parsing. It returns the response or throws the recorded write error.
     * Completion opens through complete, through fail, or for parserless commands in WRITE_DONE.
     */
    public Object sendSync(SerialCommand cmd, long timeout) throws SerialException // 这个函数主动抛异常
    {
        CommonUtils.assertNotMainThread();
        cmd.completion = new ConditionVariable(false);
        callbackHandler.obtainMessage(ENQUEUE_COMMAND, cmd).sendToTarget();
        // On timeout the command stays queued or in flight; nothing removes it.
        if (!cmd.completion.block(timeout)) {
            throw new SerialException(SerialException.TYPE_TIMEOUT);
        }
        if(cmd.error != null) {
            throw cmd.error;
        }
        return cmd.response;
    }

    private final static class LoggingTransport implements SerialTransport {
        private final SerialTransport transport;
        private LoggingTransport(SerialTransport transport) {
            this.transport = transport;
        }
        @Override
        public int read(byte[] data, int offset, int size, int timeout) throws SerialException {
            return transport.read(data, offset, size, timeout);
        }

        @Override
        public int write(byte[] data, int offset, int size, int timeout) throws SerialException {
            int result = transport.write(data, offset, size, timeout);
            String whex = "";
            // Only bytes actually written are logged; a zero or negative result logs an empty
            // string.
            if(result > 0) {
                whex = bytesToString(data, offset, result);
            }
            Log.v("AsyncSerial", "write, data: " + whex + ", timeout:" + timeout +", rst: " + result);
            return result;
        }
        private static String bytesToString(byte[] data, int offset, int size) {
            byte[] bytes = new byte[size];
            System.arraycopy(data, offset, bytes, 0, size);
            return CommonUtils.toHex(bytes);
        }
    }
}
