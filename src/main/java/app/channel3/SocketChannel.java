/*
 * Implements a TCP socket transport for the WireChannel base class. It opens a socket to host:port
 * with Nagle's algorithm off and a 3000 ms connect timeout, hands the socket's streams to the base
 * class, and closes the socket quietly. When the connection drops, it records state 2 with the
 * reason text. If NetworkMonitor reports a network, it posts a pooled task on mainHandler that
 * calls sendConnect after 10000 ms. sendConnect and stop both cancel any pending retry, and a new
 * retry replaces the old one.
 */
package app.channel3;

import app.codec.BinaryCodec;
import app.codec.WireChannel;
import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.ObjectTask;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;
import app.util.IoUtils;
import app.util.Logger;
import app.util.NetworkMonitor;

import ashy.earl.common.task.CancelableTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketChannel extends WireChannel {
    /**
     * One static runner is shared by all instances. Both run overloads cast the target to
     * SocketChannel and call sendConnect, and they return null because there is no result.
     */
    private static final ObjectRunner connectCall = new ObjectRunner(SocketChannel.class, "makeConnection") {
        public Void makeConnection(SocketChannel o, PooledEmptyArgs data) {
            o.sendConnect();
            return null;
        }

        @Override
        public Object run(Object o, PoolableObject data) {
            return makeConnection((SocketChannel) o, (PooledEmptyArgs) data);
        }

        @Override
        public Object run(Object o, PooledEmptyArgs data) {
            return makeConnection((SocketChannel) o, data);
        }
    };

    /**
     * Read only in onDisconnected, to decide whether to schedule a retry or wait.
     */
    private final NetworkMonitor networkState = NetworkMonitor.getInstance();

    /**
     * The pending delayed reconnect, or null when there is none.
     */
    private CancelableTask reconnectTask;
    public final String host;
    public final int port;
    private final String address;

    SocketChannel(String name, String host, int port, BinaryCodec codec, Socket socket) {
        super(name, "socket[" + host + ':' + port + ']', codec, socket);
        this.host = host;
        this.port = port;
        if (socket != null) {
            disableNagle(socket);
        }
        address = "socket://" + host + ':' + port;
    }


    public SocketChannel(String name, String host, int port, BinaryCodec codec) {
        // Passes a null socket, so the connection is made later through openConnection.
        this(name, host, port, codec, null);
    }

    /**
     * Disable Nagle's algorithm at the socket level
     */
    private static void disableNagle(Socket socket) {
        try {
            // A failure here is only printed, and the socket is still used with Nagle on.
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void sendConnect() {
        super.sendConnect();

        // Runs after the base connect, so a pending retry timer cannot start a second attempt on
        // top of this one.
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
    }


    @Override
    public void stop() {
        super.stop();

        // Cancels the retry so the timer cannot reconnect a stopped channel.
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
    }

    protected void closeSocket(Socket socket) {
        IoUtils.closeQuietly(socket);
    }

    @Override
    protected Socket openConnection() throws IOException {
        // The socket is created unconnected so TCP_NODELAY can be set before connecting. connect
        // blocks for up to 3000 ms and throws an IOException on timeout or refusal.
        Socket socket = new Socket();
        disableNagle(socket);
        socket.connect(new InetSocketAddress(host, port), 3000);
        return socket;
    }

    protected InputStream socketInput(Socket socket) throws IOException {
        return socket.getInputStream();
    }

    protected OutputStream socketOutput(Socket socket) throws IOException {
        return socket.getOutputStream();
    }


    @Override
    protected void closeConnection(Object connection) {
        // The base class passes back the object returned by openConnection, so the cast to Socket
        // holds; it routes to the overridable socket hooks.
        closeSocket(((Socket) connection));
    }

    @Override
    protected InputStream getInputStream(Object connection) throws IOException {
        return socketInput(((Socket) connection));
    }

    @Override
    protected OutputStream getOutputStream(Object connection) throws IOException {
        return socketOutput(((Socket) connection));
    }


    @Override
    protected void onDisconnected(int reason, String errorMessage) {
        setState(2, describeReason(reason) + "/" + errorMessage);

        if (networkState.isConnected()) {
            if (Logger.isLoggable("channel", 3)) {
                Logger.debugFormat("channel", "%s~ error: %s/%s, retry after %dms", name,
                        describeReason(reason), errorMessage, 10000);
            }

            // retry
            if (reconnectTask != null) {
                // Cancels the previous retry first, so only one timer is pending after repeated
                // disconnects.
                reconnectTask.cancel();
            }

            // The task holds connectCall and this channel; after 10000 ms, the same delay that is
            // logged, it calls sendConnect.
            ObjectTask task = (ObjectTask) (reconnectTask = CallFactory.newObjectTask(connectCall, this));
            mainHandler.postDelayed(task, 10000L);
        } else {
            // With no network, nothing is scheduled here, so the channel stays disconnected until
            // something else calls sendConnect.
            if (Logger.isLoggable("channel", 3)) {
                Logger.debugFormat("channel", "%s~ error: %s/%s, hold on by no network", name,
                        describeReason(reason), errorMessage);
            }
        }
    }

    @Override
    public String toString() {
        return "SocketChannel{" + host + ':' + port + '}';
    }
}
