// Radar display and serial receiver settings shared as static fields: the display area and its
// height levels (loaded by UsbManager2), the serial baud rates, and the buffers the receiver
// parser keeps between frames.
package app.hardware.receiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DisplayScaleConfig {
    // Display area in radar units: rawMax is the width, rawMin the height, rawMid the layer.
    public static int rawMax = 0;
    public static int rawMin = 0;
    public static int rawMid = 0;
    /** Number of columns the width is divided into. */
    public static int scale = 1;
    /** Added to x before it is turned into a column. */
    public static int scaleOffset = 0;
    /** Angle offset of the radar, set once its direction is known. */
    public static float offset = 0;
    public static boolean isEnabled = false;
    /** Level number (as text) to the height where that level ends, ordered by level. */
    private static Map<String, Integer> levelMap = new TreeMap<>();

    /** First bytes written to start a serial device. */
    public static byte[] commandStart = new byte[0];

    // Baud rates of the CH340 and CP2102 adapters.
    public static int hitCount = 0;
    public static int missCount = 0;

    // Receiver state between frames.
    public static List<Byte> history = new ArrayList<>();
    public static List<String> pendingItems = new ArrayList<>();
    public static int maxCount = 10;
    public static String rawText = "";
    public static String lastMessage = "";

    /**
     * The given map is stored as is, not copied, and later changes by the caller show through.
     * Keys must be numeric text and values Integers, or findLevelFor throws.
     */
    public static void setLevelMap(Map levelMap) {
        DisplayScaleConfig.levelMap = levelMap;
    }

    public static Map<String, Integer> getLevelMap() {
        // Returns the live map, not a copy.
        return levelMap;
    }

    /**
     * Returns the first level whose height reaches y, or -1 when y lies above every level.
     */
    public static int findLevelFor(float y) {
        // Levels are tried in the map's own order. The default TreeMap compares keys as text, so
        // "10" comes before "2".
        for (Map.Entry<String, Integer> entry : levelMap.entrySet()) {
            if (y <= entry.getValue()) {
                // Surrounding spaces are trimmed, so " 3" gives 3. Non-numeric text throws
                // NumberFormatException.
                return Integer.parseInt(entry.getKey().trim());
            }
        }
        return -1;
    }

    /**
     * Returns the column of x, counting scale columns across the width rawMax.
     */
    public static int toPixelCount(float x) {
        if (rawMax <= 0) {
            // Returns column 0 until a width is loaded, which avoids dividing by zero.
            return 0;
        }
        // With rawMax 1000, scale 10 and offset 0, x 250 gives 2500 / 1000 = 2.5, truncated to 2.
        // x -50 gives 0, and nothing caps the result at scale.
        return (int) ((x + scaleOffset) * scale / rawMax);
    }
}
