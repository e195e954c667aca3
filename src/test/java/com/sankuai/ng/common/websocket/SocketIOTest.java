// Test: SocketIO connects to a socket.io server on 127.0.0.1 (stubs/app/socketio stand-in), runs the
// handler of a message's msgType once and acks with {"msgId":...}; a message for another poiId is dropped.
package com.sankuai.ng.common.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.socketio.StandInSocketIoServer;
import com.sankuai.ng.common.websocket.heartbeat.IHeartBeatProvider;
import com.sankuai.ng.common.websocket.monitor.ISocketMonitorParamProvider;
import com.sankuai.ng.common.websocket.monitor.SocketMonitorHelper;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketIOTest {

    @Test
    public void dispatchesByTypeOnceAndAcks() throws Exception {
        // The monitor's poiId 12 matches the poiId in the URL and in the first message. The second
        // message carries 13, which is the case expected to be dropped.
        SocketMonitorHelper.getInstance().init(new ISocketMonitorParamProvider() {
            public int getAppCode() { return 5; }
            public int getDeviceId() { return 0; }
            public String getAppVersion() { return "1"; }
            public int getPoiId() { return 12; }
        });
        try (StandInSocketIoServer server = new StandInSocketIoServer()) {
            final String url = "http://127.0.0.1:" + server.port() + "/?poiId=12&deviceId=0&appCode=5";
            // There is no heartbeat provider and no extra headers, so the connection depends only
            // on the URL and its query parameters.
            SocketIO socket = new SocketIO(new IWebSocketConfig() {
                public Map<String, String> getHeaders() { return Collections.emptyMap(); }
                public String getUrl() { return url; }
                public IHeartBeatProvider getHeartBeatProvider() { return null; }
                public boolean isForceReconnect() { return true; }
            });
            final AtomicInteger handled = new AtomicInteger();
            // The handler is keyed by the msgType value "T" and only counts how often it runs. The
            // checks below expect 1 after both messages.
            socket.addMessageHandler("T", message -> handled.incrementAndGet());
            socket.connect();
            // Nothing is emitted until the server reports the client connected. A message sent
            // before the connection exists could never reach the socket.
            assertTrue(server.awaitConnected(10000));

            String msg = "{\"msgType\":\"T\",\"msgId\":\"1\",\"poiId\":12}";
            server.emit("message", msg, true);
            String ack = server.acks.poll(10, TimeUnit.SECONDS);
            // The ack text has one leading character before a JSON array. substring(1) drops it,
            // and the array's first object must echo msgId "1".
            assertEquals("1", new JSONArray(ack.substring(1)).getJSONObject(0).getString("msgId"));
            assertEquals(1, handled.get());

            server.emit("message", "{\"msgType\":\"T\",\"msgId\":\"2\",\"poiId\":13}", true);
            // For poiId 13, no ack arrives within 1 s and the handler count stays 1. The message
            // is therefore dropped before both dispatch and acknowledgement.
            assertNull(server.acks.poll(1, TimeUnit.SECONDS));
            assertEquals(1, handled.get());
            socket.disconnect();
        }
    }
}
