package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.netcore.StandInNetCoreModule;
import com.dorsazo.net.StandInCloud;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the start, and no more: Robolectric creates MApplication from the manifest;
 * this keeps the main looper running for launch.seconds (default 10) and then returns.
 * With -Dstandin.netcore=FILE it answers the program's bindService for the companion app
 * com.dorsazo.server with the netcore stand-in fed from FILE, and starts the cloud stand-in when
 * FILE has a "cloud" part (stubs/app/netcore/StandInNetCore.kt, stubs/com/dorsazo/net/StandInCloud.kt).
 * Run: mvn -q test -Dtest=Launcher -Dlaunch.seconds=10 -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        StandInCloud cloud = null;
        String netcore = System.getProperty("standin.netcore");
        if (netcore != null) {
            JsonObject data = StandInNetCoreModule.readFile(netcore);
            StandInNetCoreModule.install(RuntimeEnvironment.getApplication(), StandInNetCoreModule.versionOf(data),
                    StandInNetCoreModule.fromJson(data));
            JsonElement cloudData = data.get("cloud");
            if (cloudData != null) {
                cloud = StandInCloud.fromJson(JsonElementKt.getJsonObject(cloudData));
            }
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Robolectric's clock moves only when the main looper idles for a time: keep it with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (cloud != null) {
            cloud.stop();
        }
    }
}
