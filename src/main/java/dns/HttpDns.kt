/*
 * Resolves a domain with one HTTP GET to a fixed server IP and parses the comma-separated reply
 * into a DnsResult. resolve picks the shared 2000 ms client or one derived for the caller's
 * timeout, then checks status, size and format, and stamps the expiry on the uptime clock. Every
 * IOException leaves as a DnsException, and the response is closed on all paths.
 */
package dns

import android.os.SystemClock
import app.util.IoUtils
import app.util.Logger
import com.dorsazo.data.DnsResult
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class HttpDns(private val serverIp: String) : DnsResolver {
    private val timeoutMillis: Long = 2000L
    
    private val client = OkHttpClient.Builder()
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .build()
    
    @Throws(IOException::class)
    override fun resolve(domain: String, timeoutMillis: Int): DnsResult {
        val url = "http://$serverIp/d?ttl=1&dn=$domain"
        val request = Request.Builder().get().url(url).build()
        
        val customTimeout = timeoutMillis.toLong()
        // The shared client is reused only when the requested timeout equals the 2000 ms default;
        // any other value, e.g. 5000, gets a derived client with 5000 ms on connect, read and
        // write.
        val actualClient = if (timeoutMillis.toLong() == this.timeoutMillis) {
            client
        } else {
            client.newBuilder()
                .connectTimeout(customTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(customTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(customTimeout, TimeUnit.MILLISECONDS)
                .build()
        }
        
        var response: Response? = null
        
        try {
            response = actualClient.newCall(request).execute()
            val code = response.code
            
            if (code != 200) {
                throw DnsResolver.DnsException("Dns response code error:$code")
            }
            
            val body = response.body
            if (body == null) {
                return DnsResult.EMPTY
            }
            
            // OkHttp reports -1 when the length is unknown, so only bodies declaring more than
            // 1024 bytes are refused here before reading.
            if (body.contentLength() > 1024L) {
                throw DnsResolver.DnsException("Response too big: ${body.contentLength()}")
            }
            
            val content = body.string()
            // The expected body is an ip list, a comma and a ttl in seconds: "a;b,60" splits into
            // ["a;b", "60"], and any other number of commas fails the size check.
            val parts = content.split(',')
            
            if (parts.size != 2) {
                throw DnsResolver.DnsException("Wrong response: $parts")
            }
            
            val ttl = parts[1].toIntOrNull() ?: throw DnsResolver.DnsException("Can't parse ttl: ${parts[1]}")
            
            val ips = parts[0].split(';')
            if (ips.isEmpty()) {
                throw DnsResolver.DnsException("No ip found: ${parts[0]}")
            }
            
            val now = SystemClock.uptimeMillis()
            Logger.error("ddd", "domain: $domain, ips:${ips}")
            
            // With ttl 60, timeoutAt is now plus 60000 ms, measured on SystemClock.uptimeMillis
            // like the other resolvers.
            return DnsResult(
                domain = domain,
                ips = ips,
                timeoutAt = ttl * 1000 + now,
                server = "http://$serverIp"
            )
        } catch (e: IOException) {
            // A DnsException already carries a specific message and passes through unchanged;
            // other I/O failures such as timeouts are rewrapped, keeping only their message.
            throw if (e is DnsResolver.DnsException) e else DnsResolver.DnsException("${e.message}")
        } finally {
            IoUtils.closeQuietly(response)
        }
    }

    override fun toString(): String {
        return "HttpDns[$serverIp]"
    }
}
