/*
 * Keeps one socket connection to a channel server alive and runs a hello handshake over it. setup
 * stores the address, subscribes to network changes and calls connectIfNeed, which either opens a
 * SocketWire or parks the client in wait-network. Wire callbacks then move the state through
 * connecting, connected (hello sent) and ready (hello ack received). Some disconnect errors
 * schedule a reconnect ten seconds later. Other server messages go to the registered listeners
 * until one claims them. teardown clears the address and releases the wire and any pending retry.
 */
package com.smart.oksocket.core;

import app.message.PoolableObject;
import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PooledEmptyArgs;

import app.util.UniqueList;
import app.util.NetworkMonitor;
import app.util.Logger;
import app.util.CommonUtils;

import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.CancelableTask;

@androidx.annotation.Keep
public class ChannelClient {

    /**
     * States are listed in the order a connection moves through them; stateToString gives their
     * log names.
     */
    public static final int STATE_STOP = 0x01;
    public static final int STATE_WAIT_NETWORK = 0x02;
    public static final int STATE_CONNECTING = 0x03;
    public static final int STATE_CONNECTED = 0x04;
    public static final int STATE_READY = 0x05;

    private static final String TAG = "ChannelClient";
    private static final int RETRY_DELAY = 10 * 1000;

    public interface ClientListener {

        boolean onMessage(int what, Object message);

        void onStateChanged();
    }

    /**
     * Shared runner for the delayed reconnect; a task built from it calls retryConnect on the
     * ChannelClient passed as callee.
     */
    private static final ObjectRunner retryConnect = new ObjectRunner(ChannelClient.class, "retryConnect") {
        public Void invoke(ChannelClient self, PooledEmptyArgs args) {
            self.retryConnect();
            return null;
        }

        @Override
        public Object run(Object callee, PoolableObject args) {
            return invoke((ChannelClient) callee, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object callee, PooledEmptyArgs args) {
            return invoke((ChannelClient) callee, args);
        }
    };

    private final long mClientVersion;
    /**
     * Maps message ids to codecs. Ids 1 and 2 belong to the hello exchange, and registMsg can add
     * more only before setup.
     */
    private final PacketConverter mPacketConvert = new PacketConverter();
    /**
     * Loop of the thread that created the client; reconnects are posted here, or to the app
     * background task when it is null.
     */
    private final MessageLoop mCreateLoop;
    private final NetworkMonitor mNetworkChangeHelper;
    private int mState = STATE_STOP;
    private String mServerIp;
    private int mServerPort;
    private long mServerVersion;
    private SocketWire mSocketWire;
    private CancelableTask mRetryConnectTask;
    /**
     * Handlers are kept in registration order and asked in that order by newMsg.
     */
    private final UniqueList mClientListeners = new UniqueList();

    private final NetworkMonitor.NetworkListener mNetworkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean connectedBefore, String networkName, String extra) {
            connectIfNeed();
        }
    };

    private final SocketWire.WireListener mWireListener = new SocketWire.WireListener() {
        @Override
        public void onConnected(SocketWire wire) {
            wireConnected();
        }

        @Override
        public void onError(SocketWire wire, int error, String message) {
            wireDisconnected(error, message);
        }

        @Override
        public void onPacket(SocketWire wire, SocketWire.Packet packet) {
            mPacketConvert.convert(packet);
        }

        @Override
        public void onMessage(SocketWire wire, SocketWire.Packet packet) {
            newMsg(packet.id, packet.attachment);
        }
    };

    public ChannelClient(long clientVersion) {
        mClientVersion = clientVersion;
        mNetworkChangeHelper = NetworkMonitor.getInstance();
        mCreateLoop = MessageLoop.current();

        mPacketConvert.register(1, ChannelMessages.helloCodec);
        mPacketConvert.register(2, ChannelMessages.helloAckCodec);
    }

    private void connectIfNeed() {
        // A local server address is still reachable without a network.
        if (!mNetworkChangeHelper.isConnected() && !"0.0.0.0".equals(mServerIp) && !"127.0.0.1".equals(mServerIp)) {
            release();
            setState(STATE_WAIT_NETWORK);
            return;
        }

        // A null address can only get this far with the network up, because the check above
        // catches it otherwise. The client then shows connecting with no wire until setup supplies
        // an address.
        if (mServerIp == null) {
            release();
            setState(STATE_CONNECTING);
            return;
        }

        // An existing wire is kept, so repeated network callbacks never open a second one.
        if (mSocketWire != null) {
            return;
        }

        // The new wire reports back through mWireListener; the state becomes connected only when
        // onConnected arrives.
        mSocketWire = new SocketWire("channel", mServerIp, mServerPort, mWireListener, ChannelMessages.packetParser);
        setState(STATE_CONNECTING);
    }

    private void newMsg(int what, Object msg) {
        if (msg == null) {
            Logger.warnFormat("channel", "%s~ newMsg from server, null msg, type:%d", TAG, what);
            return;
        }

        // Hello ack from the server completes the handshake
        if (what == 2) {
            if (mState == STATE_CONNECTED) {
                mServerVersion = ((ChannelMessages.MsgHelloAck) msg).serverVersion;
                setState(STATE_READY);
            }
            return;
        }

        // Listeners are asked in turn; the first to return true consumes the message and the rest
        // are skipped.
        for (ClientListener listener : (Iterable<ClientListener>) mClientListeners) {
            if (listener.onMessage(what, msg)) {
                mClientListeners.reset();
                break;
            }
        }
    }

    /**
     * The pending reconnect is cancelled as well, so it cannot reopen a wire after a stop.
     */
    private void release() {
        if (mSocketWire != null) {
            mSocketWire.selfDisconnect();
            mSocketWire = null;
        }

        if (mRetryConnectTask != null) {
            mRetryConnectTask.cancel();
            mRetryConnectTask = null;
        }

        setState(STATE_STOP);
    }

    private void retryConnect() {
        // The handle is cleared first because this task has already fired; connectIfNeed then
        // checks the network and address again.
        mRetryConnectTask = null;
        connectIfNeed();
    }

    /**
     * A repeated state is ignored, so listeners hear only real transitions. Listeners get no
     * arguments and read the new state through getState.
     */
    private void setState(int newState) {
        int oldState = mState;
        if (oldState == newState) {
            return;
        }

        if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ state changed: %s -> %s", TAG, stateToString(oldState), stateToString(newState));
        }

        mState = newState;
        for (ClientListener listener : (Iterable<ClientListener>) mClientListeners) {
            listener.onStateChanged();
        }
    }

    public static String stateToString(int state) {
        switch (state) {
        case STATE_CONNECTED:
            return "connected";
        case STATE_CONNECTING:
            return "connecting";
        case STATE_READY:
            return "ready";
        case STATE_STOP:
            return "stop";
        case STATE_WAIT_NETWORK:
            return "wait-network";
        default:
            return "unknow-" + state;
        }
    }

    private void wireConnected() {
        setState(STATE_CONNECTED);
        // Message id 1 carries the client version and package name; the server's id 2 reply moves
        // the client to ready in newMsg.
        sendMsgToServer(1, new ChannelMessages.MsgHello(mClientVersion, App.getPackageName()));
    }

    private void wireDisconnected(int error, String message) {
        // The wire is dropped for every error, but only errors 1, 2, 3 and 5 lead to connecting
        // and a retry; any other error returns and leaves the state unchanged.
        mSocketWire = null;

        // Only these disconnect reasons lead to a reconnect
        switch (error) {
        case 1:
        case 2:
        case 3:
        case 5:
            break;

        default:
            return;
        }

        setState(STATE_CONNECTING);

        if (mNetworkChangeHelper.isConnected()) {
            if (Logger.isLoggable("channel", Log.DEBUG)) {
                Logger.debugFormat("channel", "%s~ server disconnected, retry after %dms", TAG, RETRY_DELAY);
            }

            // An older retry is cancelled so that at most one reconnect is pending.
            if (mRetryConnectTask != null) {
                mRetryConnectTask.cancel();
            }
            mRetryConnectTask = CallFactory.newObjectTask(retryConnect, this).toTask();
            Log.d(TAG, "wireDisconnected() mCreateLoop = " + mCreateLoop);
            if (mCreateLoop != null) mCreateLoop.postDelayed(mRetryConnectTask, RETRY_DELAY);
            else App.getBgTask().postDelayed(mRetryConnectTask, RETRY_DELAY);
        } else if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ server disconnected, hold on by no network", TAG);
        }
    }

    public void addClientHandler(ClientListener handler) {
        mClientListeners.add(handler);
    }

    public String getServerIp() {
        return mServerIp;
    }

    public long getServerVersion() {
        return mServerVersion;
    }

    public int getState() {
        return mState;
    }

    public boolean isReady() {
        return mState == STATE_READY;
    }

    public boolean isStoped() {
        return mState == STATE_STOP;
    }

    public void registMsg(int what, PacketCodec codec) {
        // mServerPort is never reset by teardown, so after the first setup with a positive port
        // every later registration throws.
        if (mServerPort > 0) {
            throw new IllegalAccessError("Must access before setup!");
        }

        mPacketConvert.register(what, codec);
    }

    public void removeClientHandler(ClientListener handler) {
        mClientListeners.remove(handler);
    }

    public void sendMsgToServer(int msgType, Object msg) {
        // A message sent while there is no wire, for example while waiting for the network, is
        // dropped with only a warning.
        if (mSocketWire == null) {
            Logger.warnFormat("channel", "%s~ sendMsgToServer ignored by socket wire not ready! type:%d, msg:%s", TAG, msgType, msg);
            return;
        }

        // Packet type 4 carries channel messages
        SocketWire.Packet packet = SocketWire.Packet.obtainWithId((byte) 4, msgType);
        packet.setAttachment(msg);
        mSocketWire.send(packet);
    }

    public void setup(String serverIp, int serverPort) {
        // Calling setup again with the same address and port keeps the current connection and
        // listener registration.
        if (CommonUtils.safeEquals(serverIp, mServerIp) && serverPort == mServerPort) {
            return;
        }

        teardown();

        if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ setup: %s:%d", TAG, serverIp, serverPort);
        }

        mServerIp = serverIp;
        mServerPort = serverPort;
        mNetworkChangeHelper.addListener(mNetworkListener);

        connectIfNeed();
    }

    /**
     * Clearing mServerIp also makes a later setup with the same old address count as a change.
     */
    public void teardown() {
        if (Logger.isLoggable("channel", Log.DEBUG)) {
            Logger.debugFormat("channel", "%s~ teardown", TAG);
        }

        mServerIp = null;
        mNetworkChangeHelper.removeListener(mNetworkListener);
        release();
    }
}
