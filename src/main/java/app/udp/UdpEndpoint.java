/*
 * Holds a fixed address and two ports. It resolves the address whenever a write asks for it, and
 * checks the loopback list from the system properties first.
 */
package app.udp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * One UDP endpoint: the address and port that writes go to, and the local port that is bound and
 * read. A host named in -Dnetcore.loopback.hosts (the run's one address setting) is reached at
 * 127.0.0.1.
 */
public class UdpEndpoint {
    public final String address;
    public final int remotePort;
    public final int localPort;

    public UdpEndpoint(String address, int remotePort, int localPort) {
        this.address = address;
        this.remotePort = remotePort;
        this.localPort = localPort;
    }

    public InetAddress remoteAddress() throws UnknownHostException {
        // The property is read on every call, and each comma-split name must match exactly, so a
        // space after a comma makes that host miss.
        if (Arrays.asList(System.getProperty("netcore.loopback.hosts", "").split(",")).contains(address)) {
            return InetAddress.getLoopbackAddress();
        }
        return InetAddress.getByName(address);
    }
}
