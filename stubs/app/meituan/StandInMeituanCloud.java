// Stand-in for the Meituan open-API cloud the module and the vendor SDK call over HTTPS: the SDK's
// app authorisation (open-api.example: /rms/base/v1/auth/resources/get,
// /rms/base/api/v1/thirdparty/appauth) and the menu cloud (api-open-cater.meituan.com: org ids,
// stock, goods, campaigns, dish sales). One HTTPS server on 127.0.0.1 (port 443, as the code
// calls it) answers each path with the response JSON the run gives. Its certificate comes from a
// root CA made at start; the run trusts that CA through the JDK trust store
// (javax.net.ssl.trustStore), which the program's clients read for their system CAs.
package app.meituan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class StandInMeituanCloud {
    private final HttpsServer https;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each request as "path biz=..." (the form's biz), in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Data keys: port (443), answers (path → response JSON). */
    public static StandInMeituanCloud fromJson(String json) throws IOException {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        StandInMeituanCloud cloud = new StandInMeituanCloud(data.has("port") ? data.get("port").getAsInt() : 443);
        if (data.has("answers")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("answers").entrySet()) {
                cloud.answer(e.getKey(), e.getValue().toString());
            }
        }
        return cloud;
    }

    public StandInMeituanCloud(int port) throws IOException {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in meituan cloud CA").build();
        HeldCertificate server = new HeldCertificate.Builder().signedBy(root)
                .addSubjectAlternativeName("open-api.example")
                .addSubjectAlternativeName("api-open-cater.meituan.com").build();
        HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(server, root.certificate()).build();
        trust(root);
        host.AwaitKt.lockPort(port);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certs.sslContext()));
        https.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String biz = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("biz=")) {
                    biz = java.net.URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            requests.add(path + " biz=" + biz);
            String answer = answers.get(path);
            byte[] body = (answer == null ? "{\"code\":\"OP_ERROR\",\"msg\":\"no answer for " + path + "\"}" : answer)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        https.start();
    }

    /** The run's trust store holds the stand-in's root CA (only it: the run reaches no real host). */
    private static void trust(HeldCertificate root) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("standin-meituan-cloud", root.certificate());
            File file = File.createTempFile("standin-meituan-cloud", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "standin".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The response JSON for a path (replaces the earlier one). */
    public void answer(String path, String json) {
        answers.put(path, json);
    }

    public void stop() {
        https.stop(0);
    }
}
