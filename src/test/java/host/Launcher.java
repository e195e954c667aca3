package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dorsazo.StandInServer;
import app.meituan.StandInMeituanCloud;
import app.meituan.StandInMeituanPos;
import app.netcore.StandInNetCoreModule;
import ble.StandInBleLight;
import com.dorsazo.callnum.StandInVendorApi;
import com.dorsazo.callnum.tcslpos.StandInTcslTablet;
import com.dorsazo.callnum.hukupos.StandInShuTuoPos;
import com.dorsazo.callnum.thirdpartypos.StandInUpstreamPos;
import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.shell.StandInShellModule;
import ashy.earl.magicshell.StandInMagicShell;
import com.dorsazo.hardware.arduino.driver.StandInUsbSerial;
import com.dorsazo.net.StandInCloud;
import com.dorsazo.pos.schedule.StandInHeatmapBackend;
import com.dorsazo.pos.schedule.controller.service.MQTTService;
import hdl.StandInHdlServer;
import kotlinx.serialization.json.JsonArray;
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
 * app with its stand-in (stubs/ashy/earl/magicshell/StandInMagicShell.kt). FILE's "lan_pos" part
 * starts the LAN POS stand-in (stubs/com/dorsazo/callnum/StandInVendorApi.kt, port 8081 unless
 * given; with "tls_hosts" HTTPS for those hosts, its CA handed out by the netcore stand-in; a list
 * starts one a member), its "tcsl_tablet" part the TCSL tablet stand-in (stubs/com/dorsazo/callnum/tcslpos/StandInTcslTablet.kt), its "shutuo_pos" part the
 * shuTuo LAN POS stand-in (stubs/com/dorsazo/callnum/hukupos/StandInShuTuoPos.kt). With -Dstandin.cmd="LINE" the
 * server's "shell" module (stubs/com/dorsazo/shell/StandInShellModule.kt) runs LINE once the
 * program has declared LINE's command, and the output it publishes is printed. FILE's "heatmap" and
 * "shop_api" parts start the heat-map backend and the shop-affairs API stand-ins
 * (stubs/com/dorsazo/pos/schedule/StandInHeatmapBackend.kt), their root CAs handed out by the netcore stand-in.
 * FILE's "hdl" part starts the HDL server stand-in (stubs/hdl/StandInHdlServer.kt) that -Dhdl.url names.
 * With -Dstandin.ble=ADDRESS[,ADDRESS] the box runs in ESP mode (persist.sys.enableEsp), its Bluetooth on and the
 * manifest's Bluetooth permissions granted, and a stand-in BLE light (stubs/ble/StandInBleLight.java) advertises at
 * each address for the IoT gateway's scan; at the end what each light was written is printed.
 * Run: mvn -q test -Dtest=Launcher -Dlaunch.seconds=10 -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbSerial.ManagerShadow.class, StandInUsbSerial.ConnectionShadow.class})
public class Launcher {
    // Formats bytes as space-separated two-digit uppercase hex. The & 0xff turns a negative byte
    // into 0 to 255, so {0x0A, -1} gives "0A FF", and an empty array gives an empty string.
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }

    @Test
    public void run() throws Exception {
        // The host's part for BLE lights: the box's ESP mode, its Bluetooth on, the permissions it holds, the lights;
        // first, as the gateway reads the property once GrantPermissionModule releases it (on the main looper's next idle).
        java.util.List<StandInBleLight> lights = new java.util.ArrayList<>();
        String ble = System.getProperty("standin.ble");
        if (ble != null) {
            // Addresses are split on commas with any spaces around them, so "A, B" gives two
            // lights.
            lights = StandInBleLight.plugAll(RuntimeEnvironment.getApplication(), java.util.Arrays.asList(ble.split("\\s*,\\s*")));
        }
        StandInCloud cloud = null;
        java.util.List<StandInVendorApi> lanPos = new java.util.ArrayList<>();
        StandInTcslTablet tcsl = null;
        StandInShuTuoPos shuTuo = null;
        StandInUpstreamPos upstream = null;
        String cmd = System.getProperty("standin.cmd");
        // The shell module is made only when a command is given, and is handed to the server
        // install to serve as its "shell" module.
        StandInShellModule shell = cmd == null ? null : new StandInShellModule();
        StandInMeituanPos meituanPos = null;
        String server = System.getProperty("standin.server");
        StandInMeituanCloud meituanCloud = null;
        StandInHdlServer hdl = null;
        java.util.List<StandInHeatmapBackend> backends = new java.util.ArrayList<>();
        if (server != null) {
            // Before the program's first HTTPS call: the cloud stand-in sets the run's trust store.
            JsonElement meituanCloudData = StandInNetCoreModule.readFile(server).get("meituan_cloud");
            if (meituanCloudData != null) {
                meituanCloud = StandInMeituanCloud.fromJson(meituanCloudData.toString());
            }
            // The netcore module is fetched so the later parts can add their CA certificates to
            // its files.
            StandInNetCoreModule netcore = (StandInNetCoreModule) StandInServer.install(RuntimeEnvironment.getApplication(), server,
                    System.getProperty("standin.im"), shell).getModules().get("netcore");
            for (String part : new String[] {"heatmap", "shop_api"}) {
                // Each of the two parts gets its CA stored under its own key, e.g. "heatmap-root".
                JsonElement backendData = StandInNetCoreModule.readFile(server).get(part);
                if (backendData != null) {
                    StandInHeatmapBackend backend = StandInHeatmapBackend.fromJson(JsonElementKt.getJsonObject(backendData));
                    netcore.getFiles().put(part + "-root", backend.getRootCa());
                    backends.add(backend);
                }
            }
            JsonElement cloudData = StandInNetCoreModule.readFile(server).get("cloud");
            if (cloudData != null) {
                cloud = StandInCloud.fromJson(JsonElementKt.getJsonObject(cloudData));
            }
            JsonElement lanPosData = StandInNetCoreModule.readFile(server).get("lan_pos");
            if (lanPosData != null) {
                // A single object is wrapped as a one-member list, so both shapes run the same
                // loop.
                for (JsonElement part : lanPosData instanceof JsonArray ? (JsonArray) lanPosData : java.util.List.of(lanPosData)) {
                    // 8081 is passed as the port to use when the member gives none.
                    StandInVendorApi api = StandInVendorApi.fromJson(JsonElementKt.getJsonObject(part), 8081);
                    // The key takes the index before the member is added: two members give
                    // lan_pos-root-0 and lan_pos-root-1.
                    netcore.getFiles().put("lan_pos-root-" + lanPos.size(), api.getCaCertificate());
                    lanPos.add(api);
                }
            }
            JsonElement tcslData = StandInNetCoreModule.readFile(server).get("tcsl_tablet");
            if (tcslData != null) {
                tcsl = StandInTcslTablet.fromJson(JsonElementKt.getJsonObject(tcslData));
            }
            JsonElement shuTuoData = StandInNetCoreModule.readFile(server).get("shutuo_pos");
            if (shuTuoData != null) {
                shuTuo = StandInShuTuoPos.fromJson(JsonElementKt.getJsonObject(shuTuoData));
            }
            JsonElement upstreamData = StandInNetCoreModule.readFile(server).get("shutuo_upstream");
            if (upstreamData != null) {
                // This part is passed as its raw JSON text, not as an object.
                upstream = new StandInUpstreamPos(upstreamData.toString());
            }
            JsonElement posData = StandInNetCoreModule.readFile(server).get("meituan_pos");
            if (posData != null) {
                meituanPos = StandInMeituanPos.fromJson(posData.toString());
            }
            JsonElement hdlData = StandInNetCoreModule.readFile(server).get("hdl");
            if (hdlData != null) {
                hdl = StandInHdlServer.fromJson(JsonElementKt.getJsonObject(hdlData));
            }
        }
        // Boolean.getBoolean is true only when the property's value is "true", case ignored.
        if (Boolean.getBoolean("standin.shell")) {
            StandInMagicShell.install(RuntimeEnvironment.getApplication());
        }
        // The host's part for the program's own bound service: the people-flow MQTT client's bindService gets its binder.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The service is created once here and its onBind binder registered for its component. The
        // program's bindService to MQTTService then gets that binder without Robolectric starting
        // the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, MQTTService.class),
                org.robolectric.Robolectric.buildService(MQTTService.class).create().get().onBind(new android.content.Intent()));
        int printed = 0;
        // launch.seconds is read in seconds, default 10, giving a 10000 ms run.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 10);
        StandInUsbSerial usb = null;
        while (System.currentTimeMillis() < end) {
            // Each pass first creates and starts any service the program asked for since the
            // previous pass.
            Services.startPending();
            // Attached once: usb stays set after the first pass that sees the property.
            if (usb == null && System.getProperty("standin.usb") != null) {
                usb = StandInUsbSerial.attach(RuntimeEnvironment.getApplication(), System.getProperty("standin.usb"));
            }
            // Robolectric's clock moves only when the main looper idles for a time: keep it with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // The command waits until the program has registered its callback with the shell
            // module and declared a command matching the first word.
            if (shell != null && cmd != null && shell.getCallback() != null) {
                String[] words = cmd.trim().split("\\s+");
                for (CmdInfo info : shell.getCommands()) {
                    if (info.cmd.equals(words[0])) {
                        // The first word is the command and the rest its arguments: "ls -l" runs
                        // ls with ["-l"]. cmd is cleared so it runs only once.
                        shell.execute("launcher", words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
                        cmd = null;
                        break;
                    }
                }
            }
            // printed counts the entries already shown, so each published entry is printed once,
            // as soon as it appears; element 3 of each entry is what gets printed.
            while (shell != null && printed < shell.getPublished().size()) {
                System.out.println("standin.cmd output:\n" + shell.getPublished().get(printed++).get(3));
            }
        }
        // After the loop every server started above is stopped; two of them print what they
        // received before stopping.
        if (cloud != null) {
            cloud.stop();
        }
        for (StandInHeatmapBackend backend : backends) {
            backend.stop();
        }
        for (StandInVendorApi api : lanPos) {
            api.stop();
        }
        if (tcsl != null) {
            tcsl.stop();
        }
        if (shuTuo != null) {
            shuTuo.stop();
        }
        if (upstream != null) {
            System.out.println("stand-in upstream received: " + upstream.getReceived());
            upstream.stop();
        }
        if (meituanPos != null) {
            meituanPos.stop();
        }
        if (meituanCloud != null) {
            meituanCloud.stop();
        }
        if (hdl != null) {
            System.out.println("stand-in hdl asked: " + hdl.getAsked());
            hdl.stop();
        }
        for (int i = 0; i < lights.size(); i++) {
            // ble is split the same way as at the start, so light i is labelled with the i-th
            // address.
            System.out.println("stand-in ble " + ble.split("\\s*,\\s*")[i] + ": written " + lights.get(i).written());
        }
        if (usb != null) {
            // The USB summary gives the baud rate the device reports and everything written to it,
            // in hex.
            System.out.println("stand-in usb " + System.getProperty("standin.usb") + ": baud " + usb.baudRate()
                    + ", written " + hex(usb.written()));
        }
    }
}
