/*
 * Static, mutable state shared by the whole process. channels is filled with 0 through 15 once at
 * class load, and selectedChannel stays 0 until code assigns it.
 */
package app.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels a type 0 serial device can be set to (UsbManager2.setChannel) and the one chosen
 * last.
 */
public class ChannelConfig {
    public static List<Integer> channels = new ArrayList<>();
    public static int selectedChannel = 0;

    static {
        for (int i = 0; i < 16; i++) {
            channels.add(i);
        }
    }
}
