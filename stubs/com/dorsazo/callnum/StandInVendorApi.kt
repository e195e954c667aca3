// Stand-in for the POS vendors' HTTP(S) APIs that the call-number modules reach at a fixed host
// (KeBiDe's customer.kebide.com, BaBi's, ShuaiShou's and ChowBus's gateways) and for LAN POS servers
// (the "qdm" module's, a run's data file "lan_pos" part through fromJson, its tls_hosts making it HTTPS):
// an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) at the given port (80 or 443 for a host
// the code names without a port, listed in -Dnetcore.loopback.hosts) that answers each request path
// with the body the run gives it, HTTP 404 for a path it has no answer for, and keeps each request
// as "METHOD path?query body"; while another run holds the port it waits for it. Given tlsHosts it speaks HTTPS with a certificate for those hosts
// from its own CA (caCertificate, which the server app's stand-in hands to NetCore's trust manager).
package com.dorsazo.callnum

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.tls.HeldCertificate
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class StandInVendorApi(port: Int, private val answers: Map<String, String>, tlsHosts: List<String> = emptyList()) {
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val ca = HeldCertificate.Builder().certificateAuthority(0).build()
    /** The CA's certificate (DER) when tlsHosts were given. */
    val caCertificate: ByteArray = ca.certificate.encoded
    private val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    private val server: HttpServer = bound { if (tlsHosts.isEmpty()) HttpServer.create(address, 0) else
        HttpsServer.create(address, 0).apply {
            val held = HeldCertificate.Builder().signedBy(ca).apply { tlsHosts.forEach { addSubjectAlternativeName(it) } }.build()
            httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held, ca.certificate).build().sslContext())
        } }
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
                requests.add("${it.requestMethod} ${it.requestURI} $body")
                val answer = answers[it.requestURI.path]
                val bytes = (answer ?: "no answer for ${it.requestURI.path}").toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Binds the fixed port, waiting while another run's stand-in holds it. */
    private fun bound(create: () -> HttpServer): HttpServer {
        if (address.port != 0) host.lockPort(address.port)
        return create()
    }

    companion object {
        /** A run's data: port (else [port]), answers (path → response JSON), tls_hosts (HTTPS for these hosts). */
        @JvmStatic
        fun fromJson(data: JsonObject, port: Int) = StandInVendorApi(data["port"]?.jsonPrimitive?.int ?: port,
            data["answers"]?.jsonObject?.mapValues { it.value.toString() } ?: emptyMap(),
            data["tls_hosts"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList())
    }
}
