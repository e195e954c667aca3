// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package org.openni;

public class PoseDetectionEventArgs {
    private final int user;

    public PoseDetectionEventArgs(int user) {
        this.user = user;
    }

    public int getUser() {
        return user;
    }
}
