// Stand-in for the Meituan master POS on the shop's LAN (what the vendor SDK and MeiTuanCallManager
// talk to): it announces itself on UDP port 8008 (its DeviceInfo, RC4 with the SDK's device key, as
// the POS broadcasts it) to 127.0.0.1 once a second, and answers its HTTP port 3028 on 127.0.0.1
// (/api/monitor/alive, /api/v1/kds/third-party/query-order, /api/v1/kds/call/order/wait/time/shop,
// /api/v1/order-index/query-order-vip ...) with the response JSON the run gives for each path.
// Its socket.io side (port 3029) is stubs/app/socketio/StandInSocketIoServer.java, started with it.
package app.meituan;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sankuai.ng.common.cipher.rc4.RC4;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support.DeviceSecureKey;
import com.sun.net.httpserver.HttpServer;
import app.socketio.StandInSocketIoServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMeituanPos {
    private final HttpServer http;
    private final DatagramSocket udp;
    private final Thread announcer;
    /** The POS's socket.io server the SDK connects to. */
    public final StandInSocketIoServer socketIo;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each request as "METHOD path?query" with its appToken header, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    /** Data keys: merchantNo, poiId, poiName, http_port (3028), udp_port (8008), socketio_port (3029), answers (path → response JSON). */
    public static StandInMeituanPos fromJson(String json) throws IOException {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        StandInMeituanPos pos = new StandInMeituanPos(data.get("merchantNo").getAsString(),
                data.has("poiId") ? data.get("poiId").getAsInt() : 1,
                data.has("poiName") ? data.get("poiName").getAsString() : "POS",
                data.has("http_port") ? data.get("http_port").getAsInt() : 3028,
                data.has("udp_port") ? data.get("udp_port").getAsInt() : 8008,
                data.has("socketio_port") ? data.get("socketio_port").getAsInt() : 3029);
        if (data.has("answers")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("answers").entrySet()) {
                pos.answer(e.getKey(), e.getValue().toString());
            }
        }
        return pos;
    }

    public StandInMeituanPos(String merchantNo, int poiId, String poiName, int httpPort, int udpPort, int socketIoPort) throws IOException {
        socketIo = new StandInSocketIoServer(socketIoPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " appToken=" + ex.getRequestHeaders().getFirst("appToken"));
            ex.getRequestBody().readAllBytes();
            String answer = answers.get(path);
            byte[] body = (answer == null ? "{\"code\":404,\"msg\":\"no answer for " + path + "\"}" : answer)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        JsonObject info = new JsonObject();
        info.addProperty("merchantNo", merchantNo);
        info.addProperty("poiId", poiId);
        info.addProperty("poiName", poiName);
        info.addProperty("deviceId", 1);
        info.addProperty("deviceType", "POS");
        info.addProperty("deviceStatus", "FOUND");
        byte[] datagram = RC4.encry_RC4_byte(new Gson().toJson(info), DeviceSecureKey.initKey());
        udp = new DatagramSocket();
        announcer = new Thread(() -> {
            while (running) {
                try {
                    udp.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), udpPort));
                    Thread.sleep(1000);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "standin-meituan-pos-udp");
        announcer.setDaemon(true);
        announcer.start();
    }

    /** The response JSON for a path (replaces the earlier one). */
    public void answer(String path, String json) {
        answers.put(path, json);
    }

    public void stop() {
        running = false;
        announcer.interrupt();
        udp.close();
        http.stop(0);
        try {
            socketIo.close();
        } catch (IOException ignored) {
        }
    }
}
