// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package com.selvalix.astrakernel;

public interface PermissionCallbacks {
    void onDevicePermissionDenied();

    void onDevicePermissionGranted();
}
