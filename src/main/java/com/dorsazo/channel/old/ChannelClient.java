/*
 * Keeps one socket connection to a server address given by setup and moves through the stop,
 * wait-network, connecting, connected and ready states. setup stores the address, subscribes to
 * network changes and calls connectIfNeed, which opens a SocketWire when the network is up or the
 * address is local. When the wire connects, wireConnected sends a Hello. A HelloAck that arrives
 * while connected records the server version and sets the ready state. Wire errors with codes 1,
 * 2, 3 or 5 post a retry 10 seconds later on the loop that created the client. teardown clears the
 * address, unsubscribes and releases the wire.
 */
package com.dorsazo.channel.old;

import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import app.util.Logger;
import app.util.UniqueList;
import app.util.NetworkMonitor;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.CancelableTask;

import java.util.Iterator;

import app.packet.PacketConverter;
import app.packet.PacketParser;
import app.packet.SocketWire;

import androidx.annotation.Keep;

@Keep
public class ChannelClient {

    private static final String TAG = "ChannelClient";

    /**
     * The state values run from 1 to 5, and stateToString maps each one to a log label.
     */
    public static final int STATE_STOP = 1;
    public static final int STATE_WAIT_NETWORK = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_READY = 5;
    /**
     * The retry delay is in milliseconds and is passed to postDelayed after a recoverable wire
     * error.
     */
    private static final int RETRY_DELAY = 10 * 1000;
    /**
     * A pooled runner that calls the private retryConnect on its target. Both run overloads cast
     * their arguments and delegate to invoke, and CallFactory wraps the runner in a cancelable
     * task.
     */
    private static final ObjectRunner retryConnect = new ObjectRunner(ChannelClient.class, "retryConnect") {
        public Void invoke(ChannelClient client, PooledEmptyArgs args) {
            client.retryConnect();
            return null;
        }

        @Override
        public Object run(Object target, PoolableObject args) {
            return invoke((ChannelClient) target, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object target, PooledEmptyArgs args) {
            return invoke((ChannelClient) target, args);
        }
    };
    private final PacketConverter mPacketConvert;
    private final NetworkMonitor mNetworkChangeHelper;
    /**
     * The message loop of the thread that built the client, where every delayed retry is posted.
     */
    private final MessageLoop mCreateLoop;

    private final long mClientVersion;
    /**
     * Stays 0 until a HelloAck is accepted in newMsg.
     */
    private long mServerVersion;
    /**
     * Null means the client is not set up: it starts null and teardown sets it back to null.
     */
    private String mServerIp;
    private int mServerPort;
    /**
     * Non-null from the moment connectIfNeed creates a wire until release or a wire error clears
     * it, so no second wire is opened.
     */
    private SocketWire mSocketWire;
    /**
     * Holds the pending delayed retry, so release or a new error can cancel it.
     */
    private CancelableTask mRetryConnectTask;
    private int mState = STATE_STOP;
    private UniqueList mClientListeners = new UniqueList();

    /**
     * Any network change rechecks whether a wire is needed.
     */
    private NetworkMonitor.NetworkListener mNetworkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean networkAvailable, String networkType, String networkInfo) {
            connectIfNeed();
        }
    };

    private SocketWire.Listener mWireListener = new SocketWire.Listener() {
        @Override
        public void onConnected(SocketWire socketWire) {
            wireConnected();
        }

        @Override
        public void onError(SocketWire socketWire, int code, String message) {
            wireDisconnected(code, message);
        }

        @Override
        public void onPacket(SocketWire socketWire, SocketWire.Packet packet) {
            mPacketConvert.convertPacket(packet);
        }

        @Override
        public void onUnknownPacket(SocketWire socketWire, SocketWire.Packet packet) {
            // Packets the converter does not handle reach newMsg with their id and decoded
            // attachment.
            newMsg(packet.id, packet.attachment);
        }

    };

    /**
     * Records the constructing thread's message loop and registers the handshake codecs as ids 1
     * and 2.
     */
    public ChannelClient(long clientVersion) {
        mPacketConvert = new PacketConverter();
        mClientVersion = clientVersion;
        mNetworkChangeHelper = NetworkMonitor.getInstance();
        mCreateLoop = MessageLoop.current();

        mPacketConvert.registerParser(1, ChannelMessages.helloCodec);
        mPacketConvert.registerParser(2, ChannelMessages.helloAckCodec);
    }

    public void addClientHandler(ClientHandler handler) {
        mClientListeners.add(handler);
    }

    private void connectIfNeed() {
        // A local server address is still reachable without a network.
        if (!mNetworkChangeHelper.isConnected() && !"0.0.0.0".equals(mServerIp) && !"127.0.0.1".equals(mServerIp)) {
            release();
            setState(STATE_WAIT_NETWORK);
        } else {
            if (mServerIp == null) {
                release();
                setState(STATE_CONNECTING);
            } else {
                if (mSocketWire == null) {
                    mSocketWire = new SocketWire("channel", mServerIp, mServerPort,
                            mWireListener, ChannelMessages.codec);
                    setState(STATE_CONNECTING);
                }
            }
        }
    }

    /**
     * A null message is logged and dropped. Id 2 is the HelloAck, which is accepted only while
     * connected, so a late or repeated ack does not change the state.
     */
    private void newMsg(int msgId, Object msg) {
        if (msg == null) {
            Logger.warnFormat("channel", "%s~ newMsg from server, null msg, type:%d", TAG, msgId);
            return;
        }

        switch (msgId) {
            case 2: {

                if (mState == STATE_CONNECTED) {
                    final ChannelMessages.HelloAck helloAck = (ChannelMessages.HelloAck) msg;
                    mServerVersion = helloAck.serverVersion;
                    setState(STATE_READY);
                }

                break;
            }

            default: {
                Iterator iterator = mClientListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.a_2.a(iterator.next());
                    throw null;
                }
                break;
            }
        }
    }

    /**
     * An empty handler type; handlers are only added to or removed from mClientListeners.
     */
    public interface ClientHandler {
    }

    /**
     * Disconnects the wire and cancels any pending retry, then clears both fields so the next
     * connectIfNeed builds a fresh wire.
     */
    private void release() {
        if (mSocketWire != null) {
            mSocketWire.disconnect();
            mSocketWire = null;
        }

        if (mRetryConnectTask != null) {
            mRetryConnectTask.cancel();
            mRetryConnectTask = null;
        }

        setState(STATE_STOP);
    }

    /**
     * The task has already fired, so its reference is cleared first; this keeps a release inside
     * connectIfNeed from cancelling a finished task.
     */
    private void retryConnect() {
        mRetryConnectTask = null;
        connectIfNeed();
    }

    /**
     * Setting the same state again does nothing, and each real transition is logged at debug
     * level.
     */
    private void setState(int state) {
        if (mState == state) {
            return;
        }

        if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ state changed: %s -> %s", TAG, stateToString(mState), stateToString(state));
        }

        mState = state;

        Iterator iterator = mClientListeners.iterator();
        if (iterator.hasNext()) {
            android.support.v4.media.a_2.a(iterator.next());
            throw null;
        }
    }

    public long getServerVersion() {
        return mServerVersion;
    }

    public boolean isReady() {
        return mState == STATE_READY;
    }

    public boolean isStoped() {
        return mState == STATE_STOP;
    }

    /**
     * Must run before setup. teardown does not reset mServerPort, so after any setup with a
     * positive port, every later call throws.
     */
    public <T> void registMsg(int msgId, PacketParser<T> codec) {
        if (mServerPort > 0) {
            throw new IllegalAccessError("Must access before setup!");
        }
        mPacketConvert.registerParser(msgId, codec);
    }

    public void removeClientHandler(ClientHandler handler) {
        mClientListeners.remove(handler);
    }

    /**
     * Messages sent with no wire are logged and dropped. Otherwise the message goes out as a type
     * 4 packet with msgId as its id and msg as its attachment.
     */
    public void sendMsgToServer(int msgId, Object msg) {
        if (mSocketWire == null) {
            Logger.warnFormat("channel", "%s~ sendMsgToServer ignored by socket wire not ready! type:%d, msg:%s", TAG, msgId, msg);
            return;
        }

        final SocketWire.Packet packet = SocketWire.Packet.obtainOfTypeId((byte) 4, msgId);
        packet.setAttachment(msg);
        mSocketWire.send(packet);
    }

    public void setup(String serverIp, int port) {
        // A repeated setup with the same address and port is a no-op; TextUtils.equals also treats
        // two nulls as equal.
        if (TextUtils.equals(serverIp, mServerIp) && port == mServerPort) {
            return;
        }

        teardown();

        if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ setup: %s:%d", TAG, serverIp, port);
        }

        mServerIp = serverIp;
        mServerPort = port;

        mNetworkChangeHelper.addListener(mNetworkListener);
        connectIfNeed();
    }

    /**
     * Clearing mServerIp and unsubscribing first means that no network event can reconnect the
     * client after it has been released.
     */
    public void teardown() {
        if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ teardown", TAG);
        }

        mServerIp = null;
        mNetworkChangeHelper.removeListener(mNetworkListener);
        release();
    }

    /**
     * The Hello carries the client version and package name; the server's HelloAck then moves the
     * client to ready in newMsg.
     */
    private void wireConnected() {
        setState(STATE_CONNECTED);
        sendMsgToServer(1, new ChannelMessages.Hello(mClientVersion, App.getPackageName()));
    }

    /**
     * The wire is dropped right away. Codes 1, 2, 3 and 5 set the state to connecting; for
     * example, code 2 with the network up posts a retry in 10000 ms. Without a network, the
     * network listener reconnects later. Other codes leave the state unchanged and post no retry.
     */
    private void wireDisconnected(int code, String message) {
        mSocketWire = null;

        switch (code) {
            case 1:
            case 2:
            case 3:
            case 5: {
                setState(STATE_CONNECTING);
                if (mNetworkChangeHelper.isConnected()) {
                    if (Logger.isLoggable("channel", Log.DEBUG)) {
                        Logger.debugFormat("channel", "%s~ server disconnected, retry after %dms", TAG, RETRY_DELAY);
                    }
                    // Any earlier pending retry is cancelled so that only one retry is ever
                    // queued.
                    if (mRetryConnectTask != null) {
                        mRetryConnectTask.cancel();
                    }
                    mRetryConnectTask = CallFactory.newObjectTask(retryConnect, this);
                    mCreateLoop.postDelayed(mRetryConnectTask, RETRY_DELAY);
                } else {
                    if (Logger.isLoggable("channel", Log.DEBUG)) {
                        Logger.debugFormat("channel", "%s~ server disconnected, hold on by no network", TAG);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unknown values are labelled with their number, so 7 gives "unknow-7".
     */
    public static String stateToString(int state) {
        switch (state) {
            case ChannelClient.STATE_STOP:
                return "stop";
            case ChannelClient.STATE_WAIT_NETWORK:
                return "wait-network";
            case ChannelClient.STATE_CONNECTING:
                return "connecting";
            case ChannelClient.STATE_CONNECTED:
                return "connected";
            case ChannelClient.STATE_READY:
                return "ready";
            default:
                return "unknow-" + state;
        }
    }

    public String getServerIp() {
        return mServerIp;
    }

    public int getState() {
        return mState;
    }

}
