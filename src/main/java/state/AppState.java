// Process-wide hardware state shared by the serial parsers, the device service and the IM debug
// commands: plain static fields, read and written from any thread without locking.
package state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static fields with initial values and no methods, so the class itself never resets anything:
 * values last from class loading until the process ends.
 */
public class AppState {
    // Logging switches.
    public static boolean debug = false;
    /**
     * A second logging switch beside debug; both start off.
     */
    public static boolean arduinoDebug = false;

    // Service, connection and serial port state (1 ok, 0 none, -1 error).
    public static boolean running = false;
    /**
     * These state ints start at 0, the "none" value of the three-way scheme above.
     */
    public static int serviceState = 0;
    public static int serviceOk = 0;
    public static int connectionState = 0;
    public static int connectOk = 0;
    public static int deviceOk = 0;
    public static int deviceFound = 0;
    public static int deviceCount = 0;
    public static int serialState = 0;
    public static int serialType = 0;
    /**
     * The only non-zero default among the serial settings.
     */
    public static int baudRate = 9600;
    public static int transportState = 0;
    public static boolean runEnabled = false;
    /**
     * Start at -1 while the state ints start at 0, so a check for unset here compares with -1.
     */
    public static int sessionIdA = -1;
    public static int sessionIdB = -1;
    public static int receiptPosition = 0;
    /**
     * Starts as "" rather than null, like every String field in this class.
     */
    public static String errorMessage = "";

    // The attached device as reported by its frames.
    public static String deviceName = "";
    public static String deviceType = "";
    public static String deviceVersion = "";
    public static int rfidType = 0;

    // Result of the last parsed frame (1 ok or waiting for more, -1 error).
    public static int status = 0;

    // Partial frames carried over between parser runs.
    public static List<Byte> keyBuffer = new ArrayList<>();
    public static List<Byte> receivedBytes = new ArrayList<>();
    public static List<Object> pendingItems = new ArrayList<>();
    public static String receivedBuffer = "";
    public static String bluetoothBuffer = "";
    public static String pendingBuffer = "";
    public static String commandBuffer = "";
    public static String tfBuffer = "";
    public static String receivedData = "";
    public static String serialText = "";
    public static String lastData = "";

    // Presence, distance and ultrasonic sensors.
    public static int sensorMode = 0;
    public static int distanceMode = 0;
    public static int distanceCount = 0;
    public static int distanceThreshold = 0;
    public static float distance = 0;
    public static float rangeMin = 0;
    public static float rangeMax = 0;
    public static float tfminiDistance = 0;
    public static float lastTfValue = 0;
    public static boolean inRange = false;
    public static boolean personDetected = false;
    public static boolean someoneDetected = false;
    public static boolean personStatePosted = false;
    public static boolean personPresent = false;
    public static int personState = 0;
    public static int personCount = 0;
    public static int hcsrMode = 0;
    public static int hcsrState = 0;
    public static int hcsrCounter = 0;
    public static int csrState = 0;
    public static int csrCounter = 0;
    public static int hkvsState = 0;
    public static int supersonicCounter = 0;
    public static int supersonicThreshold = 0;
    public static int superSonicMode = 0;
    public static int superSonicSkip = 0;
    /**
     * Both start at 0, so min and max are equal until set.
     */
    public static float superSonicMinDistance = 0;
    public static float superSonicMaxDistance = 0;

    // Depth camera.
    public static boolean depthOpen = false;
    /**
     * Two separate flags that start in agreement, not open and closed; writers must change both to
     * keep them so.
     */
    public static boolean depthClosed = true;
    public static boolean depthPermissionGranted = false;
    public static boolean stopRequested = false;

    // Key call and call numbers.
    public static int keyCallMode = 0;
    public static int gbkMode = 0;
    public static boolean callCooldown = false;
    public static int callCount = 0;
    /**
     * Numbers here start at -1 and texts at "".
     */
    public static int callNumber = -1;
    public static int lastNumber = -1;
    public static String lastCallNumber = "";
    public static String lastDeviceNum = "";
    public static int last_key_code = -1;
    public static String last_key_text = "";

    // LEDs: lightModes maps a ledMode key to its name, ledCommands a command key to its command.
    public static String ledMode = "0";
    public static Map<String, String> lightModes = new HashMap<>();
    public static String ledCommandKey = "";
    public static Map<String, String> ledCommands = new HashMap<>();

    // Time of the last call shown by the KDS user info API.
    public static long lastCalledTimestamp = 0;
}
