/*
 * Declaration order fixes each ordinal, with NO_DEFINE_TYPE at zero, so reordering changes any
 * stored ordinals.
 */
package com.selvalix.android;

/**
 * The Orbbec sensor model, from the USB product id (0x2BC5:0x0401..0x0407) that
 * UsbDeviceManager.listUsbDevices finds.
 */
public enum SensorType {
    NO_DEFINE_TYPE,
    ASTRA_TYPE,
    ASTRA_S_TYPE,
    ASTRA_PRO_TYPE,
    ASTRA_MINI_TYPE,
    ORION_TYPE,
    HURLEY_TYPE,
    ASTRA_MINI_S_TYPE
}
