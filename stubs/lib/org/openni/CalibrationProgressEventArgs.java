// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package org.openni;

public class CalibrationProgressEventArgs {
    private final int user;
    private final CalibrationProgressStatus status;

    public CalibrationProgressEventArgs(int user, CalibrationProgressStatus status) {
        this.user = user;
        this.status = status;
    }

    public int getUser() {
        return user;
    }

    public CalibrationProgressStatus getStatus() {
        return status;
    }
}
