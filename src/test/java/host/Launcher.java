package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dorsazo.StandInServer;
import app.netcore.StandInNetCoreModule;
import ashy.earl.magicshell.StandInMagicShell;
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial;
import com.dorsazo.net.StandInCloud;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part of the start, and no more: Robolectric creates MApplication from the manifest;
 * this keeps the main looper running for launch.seconds (default 10) and then returns.
 * With -Dstandin.server=FILE it answers the program's bindService for the companion app
 * com.dorsazo.server with its stand-in (netcore, screen and IM modules) fed from FILE, and starts
 * the cloud stand-in when FILE has a "cloud" part (stubs/app/dorsazo/StandInServer.kt,
 * stubs/com/dorsazo/net/StandInCloud.kt); -Dstandin.im=FILE (or - for stdin) feeds its IM module
 * the messages, one a line. With -Dstandin.shell=true it answers bindService for the magic-shell
 * app with its stand-in (stubs/ashy/earl/magicshell/StandInMagicShell.kt).
 * Run: mvn -q test -Dtest=Launcher -Dlaunch.seconds=10 -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbSerial.ManagerShadow.class, StandInUsbSerial.ConnectionShadow.class})
public class Launcher {
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }

    @Test
    public void run() throws InterruptedException {
        StandInCloud cloud = null;
        String server = System.getProperty("standin.server");
        if (server != null) {
            StandInServer.install(RuntimeEnvironment.getApplication(), server, System.getProperty("standin.im"));
            JsonElement cloudData = StandInNetCoreModule.readFile(server).get("cloud");
            if (cloudData != null) {
                cloud = StandInCloud.fromJson(JsonElementKt.getJsonObject(cloudData));
            }
        }
        if (Boolean.getBoolean("standin.shell")) {
            StandInMagicShell.install(RuntimeEnvironment.getApplication());
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 10);
        StandInUsbSerial usb = null;
        while (System.currentTimeMillis() < end) {
            Services.startPending();
            if (usb == null && System.getProperty("standin.usb") != null) {
                usb = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), System.getProperty("standin.usb"));
            }
            // Robolectric's clock moves only when the main looper idles for a time: keep it with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (cloud != null) {
            cloud.stop();
        }
        if (usb != null) {
            System.out.println("stand-in usb " + System.getProperty("standin.usb") + ": baud " + usb.baudRate()
                    + ", written " + hex(usb.written()));
        }
    }
}
