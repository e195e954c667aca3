// Test: the RenteRen module as MApplication registers it: with RenteRenSence_enable on a "mini"
// screen its gRPC server comes up on 25056; a client's stream message is answered with the show
// data and published as a call.
package app.renteren

import com.dorsazo.data.ScreenInfo
import com.dorsazo.grpclib.GrpcClientData
import com.dorsazo.grpclib.GrpcServerData
import com.dorsazo.grpclib.RenteRenGrpc
import host.await
import host.lockPort
import host.callsOf
import host.startScreen
import io.grpc.netty.NettyChannelBuilder
import io.grpc.stub.StreamObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RenteRenModuleTest {
    @Test
    fun streamMessageAnsweredAndPublished() {
        lockPort(12315) // the program's socket server in the test JVM beside this one takes it too
        System.setProperty("netcore.loopback.hosts", "255.255.255.255") // the UDP announcement to the broadcast address stays on this machine
        val calls = callsOf("alrilixPos")
        startScreen(ScreenInfo(id = 5, name = "mini01", shopId = 8, shopName = "shop"),
            mapOf("RenteRenSence_enable" to "{\"enable\":1}"), "mini01")
        // The module starts only after the screen's config arrives, and a successful TCP connect
        // on 25056 is the only sign here that its server is up, so this polls for up to 30 s.
        assertTrue(await(30000) { runCatching { Socket("127.0.0.1", 25056).close() }.isSuccess })

        // Copy-on-write because gRPC calls onNext on its own executor threads while the test
        // thread reads the list inside await.
        val replies = CopyOnWriteArrayList<String>()
        // Plaintext because the server on 25056 is reached without TLS.
        val channel = NettyChannelBuilder.forAddress("127.0.0.1", 25056).usePlaintext().build()
        try {
            // The call returns the sending side of the stream; the server's replies arrive in the
            // observer.
            val out = RenteRenGrpc.newStub(channel).renteRenStream(object : StreamObserver<GrpcServerData> {
                override fun onNext(value: GrpcServerData) { replies.add(value.message) }
                // Errors and completion are ignored, so a failed stream shows up only as the await
                // below timing out.
                override fun onError(t: Throwable) {}
                override fun onCompleted() {}
            })
            out.onNext(GrpcClientData.newBuilder().setMessage(
                "{\"showBool\":true,\"showType\":\"pay_wait\",\"callNumber\":\"A7\",\"orderKey\":\"o1\",\"timestamp\":9}").build())
            // Waits for both effects: a reply carrying orderKey o1 and a published call. The
            // replies are printed if it times out.
            assertTrue(replies.toString(), await(10000) { replies.any { it.contains("o1") } && calls.isNotEmpty() })
            assertTrue(replies.first { it.contains("o1") }.contains("pay_wait"))
            // The published call is a JSON array whose first element carries the callNumber sent
            // in the message.
            assertEquals("A7", calls.last().getJSONObject(0).getString("callNumber"))
        } finally {
            // In finally so that a failed assertion still shuts the channel and its Netty threads
            // down.
            channel.shutdownNow()
        }
    }
}
