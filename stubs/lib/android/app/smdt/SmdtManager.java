// Stand-in for the board vendor's SDK class android.app.smdt.SmdtManager (in the board's system
// image, not in any registry). LCD backlight on/off and brightness go to the system settings
// (screen_brightness; screen_off_timeout), which is what the board SDK drives.
package android.app.smdt;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class SmdtManager {
    private final Context context;

    private SmdtManager(Context context) {
        this.context = context;
    }

    public static SmdtManager create(Context context) {
        return new SmdtManager(context);
    }

    /** 1 opens, 0 closes the LCD backlight. */
    public int smdtSetLcdBackLight(int value) {
        Settings.System.putInt(context.getContentResolver(), "smdt_lcd_backlight", value);
        return 0;
    }

    public void setBrightness(ContentResolver resolver, int brightness) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }
}
