/*
 * Resolves a domain with a single UDP query to port 53 of one server, using DnsPacket to build the
 * query and to parse the reply against a random transaction id. resolve keeps only type 1 records,
 * collects their values as IPs and turns the earliest record expiry into a deadline on the uptime
 * clock. Socket failures, empty replies and replies without type 1 records all surface as
 * DnsException.
 */
package dns

import android.os.SystemClock
import com.dorsazo.data.DnsResult
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

class NormalDns(private val serverIp: String) : DnsResolver {
    private val address: InetAddress = InetAddress.getByName(serverIp)
    private val idGenerator: Random = SecureRandom().asKotlinRandom()
    
    @Synchronized
    private fun nextId(): Int {
        // Ids fall in 0 until 32767; the generator is shared across calls, hence the lock.
        return idGenerator.nextInt(Short.MAX_VALUE.toInt())
    }
    
    @Throws(DnsResolver.DnsException::class)
    private fun sendQuery(query: ByteArray, timeoutMillis: Int): ByteArray? {
        var socket: DatagramSocket? = null
        
        try {
            socket = DatagramSocket()
            val packet = DatagramPacket(query, query.size, address, 53)
            
            socket.soTimeout = timeoutMillis
            socket.send(packet)
            
            val responseBuffer = ByteArray(1500)
            val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(responsePacket)
            
            // Returns the whole 1500-byte buffer rather than a copy trimmed to the received
            // length.
            return responsePacket.data
        } catch (e: IOException) {
            throw DnsResolver.DnsException("${e.message}")
        } finally {
            socket?.close()
        }
    }
    
    @Throws(IOException::class)
    override fun resolve(domain: String, timeoutMillis: Int): DnsResult {
        val id = nextId()
        val query = DnsPacket.buildQuery(domain, id)!!
        val response = sendQuery(query, timeoutMillis) ?: throw DnsResolver.DnsException("No response!")
        val records = DnsPacket.parseResponse(response, id, domain)
        
        if (records.isNullOrEmpty()) {
            throw DnsResolver.DnsException("No records")
        }
        
        val ips = ArrayList<String>()
        var earliestExpire = Long.MAX_VALUE
        
        for (record in records) {
            if (record.type == 1) {
                ips.add(record.value)
                // timeStamp plus ttl is treated as seconds and converted to wall-clock
                // milliseconds; the smallest value across the type 1 answers wins.
                val expireAt = (record.timeStamp + record.ttl) * 1000L
                if (expireAt < earliestExpire) {
                    earliestExpire = expireAt
                }
            }
        }
        
        if (ips.isEmpty()) {
            throw DnsResolver.DnsException("No records")
        }
        
        // Rebases the wall-clock expiry onto uptime: if the earliest record expires 30000 ms from
        // now, timeoutAt is the current uptime plus 30000.
        val timeUntilExpire = earliestExpire - System.currentTimeMillis()
        return DnsResult(
            domain = domain,
            ips = ips,
            timeoutAt = SystemClock.uptimeMillis() + timeUntilExpire,
            server = "dns://$serverIp"
        )
    }

    override fun toString(): String {
        return "NormalDns[$serverIp]"
    }
}
