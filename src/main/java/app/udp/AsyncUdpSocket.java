/*
 * Keeps at most one DatagramSocket in a volatile field. start() binds a new socket under the lock
 * and hands it to a fresh read thread; close() clears and closes it, so a later start() builds a
 * new one. Each read loop holds its own socket reference, so a loop from an earlier start() never
 * reads a newer socket.
 */
package app.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * A UDP socket on an {@link UdpEndpoint}: start() binds the local port (broadcast allowed) and
 * reads on its own thread, handing each datagram to the data listener; write() sends to the
 * endpoint's address and remote port. close() ends the reading; start() may open it again.
 */
public class AsyncUdpSocket implements UdpSocket {
    private final UdpEndpoint endpoint;
    /**
     * Volatile because isOpen() and sendPacket() read it without the lock that start() and close()
     * hold while writing it.
     */
    private volatile DatagramSocket socket;
    private volatile Thread readThread;
    private StateListener stateListener;
    private DataListener dataListener;

    public AsyncUdpSocket(UdpEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override public boolean isOpen() {
        DatagramSocket s = socket;
        return s != null && !s.isClosed();
    }

    @Override public boolean isConnected() {
        // UDP has no connection, so "connected" only means the socket is open.
        return isOpen();
    }

    @Override public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    @Override public synchronized void start() {
        if (isOpen()) {
            return;
        }
        final DatagramSocket s;
        try {
            // Created unbound first, because reuse-address only takes effect when it is set before
            // bind.
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(endpoint.localPort));
        } catch (IOException e) {
            onException(e);
            return;
        }
        socket = s;
        readThread = new Thread(() -> readLoop(s), "AsyncUdpSocket:" + endpoint.localPort);
        readThread.start();
        if (stateListener != null) stateListener.onStarted();
    }

    private void readLoop(DatagramSocket s) {
        // 64 KiB is above the largest UDP payload, so no datagram is cut short; the one buffer is
        // reused for every receive.
        byte[] buffer = new byte[64 * 1024];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                // If close() closed the socket, the failed receive is the normal way out and is
                // not reported. Any other failure closes the socket and reports once.
                if (!s.isClosed()) {
                    s.close();
                    onException(e);
                }
                return;
            }
            // Copied because the next receive overwrites the shared buffer.
            byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
            if (dataListener != null) dataListener.onData(data);
        }
    }

    private void onException(Exception e) {
        if (stateListener != null) stateListener.onException(e);
    }

    @Override public void write(byte[] data) {
        try {
            // The address is resolved again on every write; a lookup failure arrives as an
            // IOException and goes to the state listener.
            sendPacket(new DatagramPacket(data, data.length, endpoint.remoteAddress(), endpoint.remotePort));
        } catch (IOException e) {
            onException(e);
        }
    }

    @Override public void sendPacket(DatagramPacket packet) {
        DatagramSocket s = socket;
        // Before start() or after close(), the packet is dropped without any callback.
        if (s == null || s.isClosed()) {
            return;
        }
        try {
            s.send(packet);
        } catch (IOException e) {
            onException(e);
        }
    }

    @Override public synchronized void close() {
        DatagramSocket s = socket;
        socket = null;
        readThread = null;
        if (s == null) {
            return;
        }
        s.close();
        if (stateListener != null) stateListener.onClosed();
    }
}
