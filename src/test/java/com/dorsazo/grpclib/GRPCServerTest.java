// Test: GRPCServer takes a RenteRenStream client on 127.0.0.1, hands its message to the listener and
// lists the client's IP; GrpcClientData "hi" is the protobuf bytes 0A 02 68 69.
package com.dorsazo.grpclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.grpc.ManagedChannel;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GRPCServerTest {

    @Test
    public void receivesClientMessageAndListsClient() throws Exception {
        // Port 0 lets the OS pick a free port; keeping this socket open holds it, so the first
        // start below finds the port already bound.
        ServerSocket busy = new ServerSocket(0);
        int port = busy.getLocalPort();
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<List<String>> lists = new LinkedBlockingQueue<>();
        GRPCServer server = GRPCServer.get();
        server.initPort(port);
        server.setGrpcServerListener(new GRPCServer.GrpcServerListener() {
            // The queues hand each value from the server's callbacks to the poll calls below,
            // which wait with a timeout.
            public void onNewClientMsg(StreamObserver<GrpcServerData> observer, String request) { messages.add(request); }
            public void onClientStateChanged(StreamObserver<GrpcServerData> observer) { }
            // A copy is queued, so the value checked later is the list as it stood at this call.
            public void onClientList(List<String> clientIps) { lists.add(new ArrayList<>(clientIps)); }
            public void onServerStateChanged(boolean isStart) { }
            public void onServerError(Throwable throwable) { }
        });
        server.start(); // the port is taken: this start fails
        busy.close();
        server.start(); // a later start brings the server up
        ManagedChannel channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        try {
            StreamObserver<GrpcClientData> out = RenteRenGrpc.newStub(channel).renteRenStream(new StreamObserver<GrpcServerData>() {
                public void onNext(GrpcServerData value) { }
                public void onError(Throwable t) { }
                public void onCompleted() { }
            });
            // The server passes the message text, not the GrpcClientData itself, to
            // onNewClientMsg.
            out.onNext(GrpcClientData.newBuilder().setMessage("hello").build());
            // poll returns null after 10 s without a message, which fails the assertEquals.
            assertEquals("hello", messages.poll(10, TimeUnit.SECONDS));
            List<String> ips = lists.poll(1, TimeUnit.SECONDS);
            // The list is the failure message, so a wrong list shows in the report; null means no
            // onClientList came within 1 s.
            assertTrue(String.valueOf(ips), ips != null && ips.contains("127.0.0.1"));
        } finally {
            // Both are shut down even when an assertion fails, so neither the channel nor the
            // listening port outlives the test.
            channel.shutdownNow();
            server.stop();
        }
    }

    @Test
    public void clientDataWireFormat() {
        // 0A is field 1 with wire type 2 (1 << 3 | 2 = 10), and 02 is the length of the two UTF-8
        // bytes of "hi".
        assertArrayEquals(new byte[] {0x0A, 0x02, 0x68, 0x69},
                GrpcClientData.newBuilder().setMessage("hi").build().toByteArray());
    }
}
