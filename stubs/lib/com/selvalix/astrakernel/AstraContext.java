// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package com.selvalix.astrakernel;

/** No depth camera: permission is reported denied at once. */
public class AstraContext {
    public org.openni.Context m_opennicontext = new org.openni.Context();

    public AstraContext(android.content.Context context, PermissionCallbacks callbacks) {
        callbacks.onDevicePermissionDenied();
    }

    public void start() {
    }

    public void waitAnyUpdateAll() {
    }

    public void close() {
    }
}
