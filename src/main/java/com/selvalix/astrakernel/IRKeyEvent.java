/*
 * Public static int constants that hold hexadecimal key codes, each named for a key. The fields
 * are not final, so any code can reassign them. ASTRA_POWER and ASTRA_MUTE hold the same value, so
 * comparing a code against either gives the same result.
 */
package com.selvalix.astrakernel;

public final class IRKeyEvent {
    public static int ASTRA_BEGIN = 0x19;
    public static int ASTRA_POWER = 0x56;
    public static int ASTRA_GUIDE = 0x40;
    public static int ASTRA_RETURN = 0x44;
    public static int ASTRA_FORWARD = 0x17;
    public static int ASTRA_BACKWARD = 0x41;
    public static int ASTRA_UP = 0x5E;
    public static int ASTRA_LEFT = 0x58;
    public static int ASTRA_RIGHT = 0x5F;
    public static int ASTRA_DOWN = 0x5C;
    public static int ASTRA_OK = 0x5D;
    public static int ASTRA_STOP = 0x04;
    public static int ASTRA_PLAY_PAUSE = 0x18;
    public static int ASTRA_OPTION = 0x4A;
    public static int ASTRA_ZOOM = 0x42;
    public static int ASTRA_EDIT = 0x4B;
    public static int ASTRA_VOL_UP = 0x1B;
    public static int ASTRA_VOL_DOWN = 0x4C;
    public static int ASTRA_INFO = 0x54;
    public static int ASTRA_MUTE = 0x56;
    public static int ASTRA_END = 0x13;
}
