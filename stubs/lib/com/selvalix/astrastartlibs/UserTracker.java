// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package com.selvalix.astrastartlibs;

import com.selvalix.astrakernel.AstraContext;
import org.openni.CalibrationProgressEventArgs;
import org.openni.IObserver;
import org.openni.Point3D;
import org.openni.PoseDetectionEventArgs;
import org.openni.SkeletonJoint;
import org.openni.UserEventArgs;

/** No users are ever seen. */
public class UserTracker {
    public UserTracker(AstraContext context) {
    }

    public String getSkeletonCalibrationPose() {
        return "";
    }

    public void addUserDetectObserver(IObserver<UserEventArgs> observer) {
    }

    public void addPositionObserver(IObserver<PoseDetectionEventArgs> observer) {
    }

    public void addCalibrationObserver(IObserver<CalibrationProgressEventArgs> observer) {
    }

    public boolean needPoseForCalibration() {
        return false;
    }

    public void startPoseDetection(String pose, int user) {
    }

    public void stopPoseDetection(int user) {
    }

    public void requestSkeletonCalibration(int user, boolean force) {
    }

    public void startTracking(int user) {
    }

    public int[] getUsers() {
        return new int[0];
    }

    public boolean isSkeletonTracking(int user) {
        return false;
    }

    public Point3D getJointPos(int user, SkeletonJoint joint) {
        return new Point3D(0, 0, 0);
    }

    public void close() {
    }
}
