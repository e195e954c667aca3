/*
 * Synchronized map from domain to its latest DnsResult; putRecord ignores already expired results,
 * and later puts replace earlier ones.
 */
package dns

import com.dorsazo.data.DnsResult

class DnsCache {
    private val records = HashMap<String, DnsResult>()
    
    @Synchronized
    fun getRecord(domain: String): DnsResult? = records[domain]
    
    @Synchronized
    fun putRecord(dns: DnsResult) {
        if (dns.isExpired()) return
        records[dns.domain] = dns
    }
}
