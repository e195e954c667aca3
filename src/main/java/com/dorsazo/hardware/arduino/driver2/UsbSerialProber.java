/*
 * Holds its own singleton; the static getDefaultProber hides the parent's, so each class answers
 * its own instance.
 */
package com.dorsazo.hardware.arduino.driver2;

/** The prober as the ZigBee side names it; the driver package's prober. */
public class UsbSerialProber extends com.dorsazo.hardware.arduino.driver.UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }
}
