/*
 * Serves fixed domain-to-IP mappings as a DnsResolver, ignoring the timeout and failing only for
 * unknown domains.
 */
package dns

import android.os.SystemClock
import com.dorsazo.data.DnsResult

class MapDns : DnsResolver {
    private val records = HashMap<String, DnsResult>()
    
    @Synchronized
    @Throws(DnsResolver.DnsException::class)
    override fun resolve(domain: String, timeoutMillis: Int): DnsResult {
        var result = records[domain]
        
        if (result == null) {
            throw DnsResolver.DnsException("Not found")
        }
        
        // Expired entries are renewed for another 5000 ms and stored back, so a mapped domain
        // keeps resolving until loadMappings replaces it.
        if (result.isExpired()) {
            result = result.copy(
                timeoutAt = 5000 + SystemClock.uptimeMillis()
            )
            records[domain] = result
        }
        
        return result
    }
    
    @Synchronized
    fun loadMappings(map: Map<String, String>) {
        // Replaces every previous mapping; each entry gets a one-IP list and the same expiry 5000
        // ms after loading.
        records.clear()
        val expiresAt = SystemClock.uptimeMillis() + 5000
        
        for ((domain, ip) in map) {
            records[domain] = DnsResult(
                domain = domain,
                ips = listOf(ip),
                timeoutAt = expiresAt,
                server = "mapped-from-lookup"
            )
        }
    }

    override fun toString(): String {
        return "MapDns[${records.size} items]"
    }

    companion object
}
