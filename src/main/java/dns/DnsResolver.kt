/*
 * Contract for resolving a domain within a millisecond timeout; failures surface as IOException,
 * with DnsException as its subtype.
 */
package dns

import com.dorsazo.data.DnsResult
import java.io.IOException

interface DnsResolver {
    @Throws(IOException::class)
    fun resolve(domain: String, timeoutMillis: Int): DnsResult
    
    class DnsException(msg: String) : IOException(msg)
}
