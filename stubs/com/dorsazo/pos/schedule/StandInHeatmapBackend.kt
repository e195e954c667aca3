// Stand-in for the people-flow (heat-map) backend, https://heatmap-backend.restaurant.example:8080 (app/net/api
// DeviceRegisterApi, StoreAreasApi, PeopleFlowApi, ZhenTongSensorApi, StoreByCodeApi), and on port 443 for the
// shop-affairs API the big screen polls (https://iems-api.restaurant.example, DeviceApi): an HTTPS server
// (okhttp's mockwebserver) on 127.0.0.1, reached when -Dnetcore.loopback.hosts lists those hosts. Its certificate
// is issued by a root CA made here; rootCa goes into the companion stand-in's netcore files
// (StandInNetCoreModule.files), whose root CAs NetCore's client trusts. A path answers
// {"code":"200","data":<the run's answer>}, a path it has no answer for {"code":"404","msg":"..."}.
package com.dorsazo.pos.schedule

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.net.InetAddress
import java.util.Collections

class StandInHeatmapBackend(port: Int, private val answers: Map<String, String>) {
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in heatmap root").build()
    /** The root CA (DER) that the companion stand-in hands out. */
    val rootCa: ByteArray = root.certificate.encoded
    /** Each request as "path-and-query Authorization-header", in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = MockWebServer()

    init {
        val cert = HeldCertificate.Builder().signedBy(root)
            .addSubjectAlternativeName("heatmap-backend.restaurant.example")
            .addSubjectAlternativeName("iems-api.restaurant.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: "/"
                requests.add(path + " " + request.getHeader("Authorization"))
                val answer = answers[path.substringBefore('?')]
                return MockResponse().setHeader("Content-Type", "application/json").setBody(
                    if (answer != null) "{\"code\":\"200\",\"data\":$answer}"
                    else "{\"code\":\"404\",\"msg\":\"no answer for $path\"}")
            }
        }
        host.lockPort(port)
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    fun stop() = server.shutdown()

    companion object {
        /** The run's data: port (8080), answers (path → the "data" JSON). */
        @JvmStatic
        fun fromJson(data: JsonObject) = StandInHeatmapBackend(data["port"]?.jsonPrimitive?.int ?: 8080,
            data["answers"]?.jsonObject?.mapValues { it.value.toString() } ?: emptyMap())
    }
}
