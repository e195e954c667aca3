// Stand-in for the Android Paho fork's MqttAndroidClient (info.mqtt.android.service, on JitPack, not Maven Central): Paho's MqttAsyncClient on the JVM; a host listed in -Dnetcore.loopback.hosts is reached at 127.0.0.1.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An asynchronous MQTT client (connect, subscribe, disconnect, close, callback) keeping its
 * in-flight messages in memory. As in the Android client, a token's result reaches the action
 * callback set on it after the call returns (it is handed over on the main looper when the
 * result came first).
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

    @Override
    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        return super.connect(options, null, new Relay());
    }

    @Override
    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return super.subscribe(topic, qos, null, new Relay());
    }

    @Override
    public IMqttToken disconnect() throws MqttException {
        return super.disconnect(null, new Relay());
    }

    /** Passes a result on to the callback the caller set on the token meanwhile. */
    private static final class Relay implements IMqttActionListener {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void onSuccess(IMqttToken token) {
            main.post(() -> {
                IMqttActionListener l = token.getActionCallback();
                if (l != null && l != this) l.onSuccess(token);
            });
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            main.post(() -> {
                IMqttActionListener l = token.getActionCallback();
                if (l != null && l != this) l.onFailure(token, exception);
            });
        }
    }
}
