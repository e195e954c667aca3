// Stand-in for the Android Paho fork's MqttAndroidClient (info.mqtt.android.service, on JitPack, not Maven Central): Paho's MqttAsyncClient on the JVM; a host listed in -Dnetcore.loopback.hosts is reached at 127.0.0.1.
package info.mqtt.android.service;

import android.content.Context;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An asynchronous MQTT client (connect, subscribe, disconnect, close, callback) keeping its
 * in-flight messages in memory.
 */
public class MqttAndroidClient extends MqttAsyncClient {
    public MqttAndroidClient(Context context, String serverURI, String clientId) throws MqttException {
        super(loopback(serverURI), clientId, new MemoryPersistence());
    }

    private static String loopback(String serverURI) {
        URI uri = URI.create(serverURI);
        if (!Arrays.asList(System.getProperty("netcore.loopback.hosts", "").split(",")).contains(uri.getHost())) {
            return serverURI;
        }
        return uri.getScheme() + "://127.0.0.1:" + uri.getPort();
    }
}
