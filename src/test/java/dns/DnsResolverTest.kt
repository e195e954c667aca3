package dns

import android.os.SystemClock
import com.dorsazo.data.DnsResult
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DnsResolverTest {
    private var http: HttpServer? = null

    @After
    fun stop() {
        http?.stop(0)
    }

    /** An HTTP-DNS server on 127.0.0.1 answering every request with [code] and [body]. */
    private fun httpDns(code: Int, body: String, queries: MutableList<String>): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/d") { ex ->
            queries.add(ex.requestURI.query)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        http = server
        return "127.0.0.1:${server.address.port}"
    }

    @Test
    fun httpDnsGivesIpsWithTtl() {
        val queries = ArrayList<String>()
        val server = httpDns(200, "1.1.1.1;2.2.2.2,60", queries)
        val result = HttpDns(server).resolve("a.example", 2000)
        // One request was made, asking for the TTL (ttl=1) of the domain given as dn.
        assertEquals(listOf("ttl=1&dn=a.example"), queries)
        assertEquals(listOf("1.1.1.1", "2.2.2.2"), result.ips)
        assertEquals(SystemClock.uptimeMillis() + 60_000, result.timeoutAt)
        assertEquals("http://$server", result.server)
    }

    @Test(expected = DnsResolver.DnsException::class)
    fun httpDnsServerErrorIsDnsException() {
        // An HTTP 500 becomes a DnsException rather than an empty result.
        HttpDns(httpDns(500, "", ArrayList())).resolve("a.example", 500)
    }

    @Test(expected = DnsResolver.DnsException::class)
    fun httpDnsBodyWithoutTtlIsDnsException() {
        // A body with IPs but no ",ttl" part is rejected.
        HttpDns(httpDns(200, "1.1.1.1", ArrayList())).resolve("a.example", 2000)
    }

    @Test
    fun mapDnsServesMappingsAndRenewsExpiredOnes() {
        val dns = MapDns()
        dns.loadMappings(mapOf("box.local" to "10.0.0.7"))
        val first = dns.resolve("box.local", 0)
        assertEquals(listOf("10.0.0.7"), first.ips)
        // A name with no mapping throws DnsException rather than returning an empty list of IPs.
        assertTrue(runCatching { dns.resolve("other.local", 0) }.exceptionOrNull() is DnsResolver.DnsException)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        assertTrue(first.isExpired())
        val renewed = dns.resolve("box.local", 0)
        // The renewed result's deadline is now + 5000, so a MapDns answer lives 5 s. Advancing 6 s
        // puts the first answer 1 s past its deadline.
        assertEquals(SystemClock.uptimeMillis() + 5000, renewed.timeoutAt)
        // While the renewed answer is live, a second resolve returns the same object instead of a
        // new one.
        assertSame(renewed, dns.resolve("box.local", 0))
    }

    @Test
    fun dnsCacheKeepsLiveResultsOnly() {
        val cache = DnsCache()
        // live expires 1000 ms from now; the b.example record is already 1 ms past its deadline.
        val live = DnsResult("a.example", listOf("1.1.1.1"), SystemClock.uptimeMillis() + 1000, "t")
        cache.putRecord(DnsResult("b.example", listOf("2.2.2.2"), SystemClock.uptimeMillis() - 1, "t"))
        cache.putRecord(live)
        assertNull(cache.getRecord("b.example"))
        assertSame(live, cache.getRecord("a.example"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // Two seconds on, getRecord still hands back the stored record even though it has expired.
        // Because get does not filter on expiry, the expired b.example record must have been
        // refused when it was put; checking isExpired() is left to the caller.
        assertTrue(cache.getRecord("a.example")!!.isExpired())
    }

    /** A DNS server on 127.0.0.1:53 that answers one query with an A record of ttl 300. */
    private fun udpResponder(idDelta: Int): Thread {
        // The 5 s socket timeout makes receive fail, ending the thread, if no query ever comes.
        val socket = DatagramSocket(53, InetAddress.getLoopbackAddress())
        socket.soTimeout = 5000
        return Thread {
            socket.use {
                val buf = ByteArray(512)
                val query = DatagramPacket(buf, buf.size)
                it.receive(query)
                val reply = ByteBuffer.allocate(512)
                // The reply ID is the query's first two bytes read big-endian, plus idDelta. For
                // example, query ID 0x1234 gives 0x1234 with idDelta 0 and 0x1235 with idDelta 1.
                reply.putShort(((buf[0].toInt() and 0xFF shl 8 or (buf[1].toInt() and 0xFF)) + idDelta).toShort())
                // After the flags word come the four header counts: one question, one answer, no
                // authority records and no additional records.
                reply.putShort(0x8180.toShort()).putShort(1).putShort(1).putShort(0).putShort(0)
                // The copied question is everything after the 12-byte header: query.length - 12
                // bytes.
                reply.put(buf, 12, query.length - 12) // the question, copied
                // The answer's name is a compression pointer to offset 12, where the copied
                // question's name starts. Then come type 1, class 1, TTL 300 s and a 4-byte data
                // length.
                reply.putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(300).putShort(4)
                reply.put(byteArrayOf(10, 1, 2, 3))
                // Only reply.position() bytes are sent, not the whole 512-byte buffer, and they go
                // back to the address and port the query came from.
                it.send(DatagramPacket(reply.array(), reply.position(), query.socketAddress))
            }
        }.apply { start() }
    }

    @Test
    fun normalDnsAsksUdpServer() {
        val responder = udpResponder(0)
        val result = NormalDns("127.0.0.1").resolve("box.example", 2000)
        responder.join()
        assertEquals(listOf("10.1.2.3"), result.ips)
        val left = result.timeoutAt - SystemClock.uptimeMillis()
        // A TTL of 300 s gives a deadline between 299000 and 300000 ms ahead. The range allows for
        // the clock moving during the exchange.
        assertTrue("ttl left $left", left in 299_000..300_000)
        assertEquals("dns://127.0.0.1", result.server)
    }

    @Test
    fun normalDnsRefusesReplyToAnotherQuery() {
        val responder = udpResponder(1)
        // A reply whose ID is off by one must end in DnsException, so NormalDns does not accept an
        // answer to a different query.
        val error = runCatching { NormalDns("127.0.0.1").resolve("box.example", 2000) }.exceptionOrNull()
        responder.join()
        assertTrue("$error", error is DnsResolver.DnsException)
    }
}
