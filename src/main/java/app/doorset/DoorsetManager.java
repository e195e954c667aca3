// Holds the state of the HDL door sign shown by this screen: its mode (1 normal, 2 do not
// disturb, 3 call), floor, screen id, status and the serial id of the display to update.
package app.doorset;

import java.util.HashMap;
import java.util.Map;

/**
 * getInstance always returns this one eagerly built instance. Each setter writes one volatile
 * field, so every value is visible to other threads at once, yet values set one after another can
 * be read half-updated.
 */
public class DoorsetManager {
    private static final DoorsetManager INSTANCE = new DoorsetManager();

    /**
     * A plain HashMap, read under this object's lock in getScreenName.
     */
    private final Map<Integer, String> screenNames = new HashMap<>();
    private volatile int mode = 1;
    private volatile int floor = 0;
    /**
     * -1 until setScreenId is called; displaySerial likewise stays -1 until updateDisplay.
     */
    private volatile int screenId = -1;
    private volatile int status = 1;
    private volatile int displaySerial = -1;

    public static DoorsetManager getInstance() {
        return INSTANCE;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public void updateStatus(int status) {
        this.status = status;
    }

    public void updateDisplay(int serial) {
        this.displaySerial = serial;
    }

    /**
     * Returns the name known for the screen id, or null.
     */
    public synchronized String getScreenName(int screenId) {
        return screenNames.get(screenId);
    }
}
