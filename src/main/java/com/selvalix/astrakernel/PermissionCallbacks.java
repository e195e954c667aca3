/*
 * Callback pair without arguments, so only which method runs carries the outcome.
 */
package com.selvalix.astrakernel;

/**
 * What AstraContext reports once the sensor's USB permission is answered: granted (and the OpenNI
 * context opened) or denied.
 */
public interface PermissionCallbacks {
    void onDevicePermissionDenied();

    void onDevicePermissionGranted();
}
