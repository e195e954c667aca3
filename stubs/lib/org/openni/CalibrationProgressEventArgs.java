// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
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
