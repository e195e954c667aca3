// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Skeleton calibration and tracking: a calibration asked for completes on the next frame (OK while
 * the user is in view, else NO_USER); a tracked user's joints are where the run's frame puts them.
 */
public class SkeletonCapability {
    private final Observable<CalibrationProgressEventArgs> calibrationComplete = new Observable<>();
    private final Set<Integer> calibrating = new HashSet<>();
    private final Set<Integer> tracking = new HashSet<>();
    private final UserGenerator users;
    private SkeletonProfile profile = SkeletonProfile.ALL;

    SkeletonCapability(UserGenerator users) {
        this.users = users;
    }

    public IObservable<CalibrationProgressEventArgs> getCalibrationCompleteEvent() { return calibrationComplete; }
    /**
     * The profile is kept but changes nothing: every joint is still reported, while OpenNI tracks
     * only the profile's joints.
     */
    public void setSkeletonProfile(SkeletonProfile profile) { this.profile = profile; }
    /**
     * Both answers are fixed here; OpenNI asks the tracking middleware whether a pose is needed
     * and which pose it is.
     */
    public boolean needPoseForCalibration() { return false; }
    public String getSkeletonCalibrationPose() { return "Psi"; }
    /**
     * The force flag is ignored; in OpenNI it drops an existing calibration first.
     */
    public void requestSkeletonCalibration(int user, boolean force) { calibrating.add(user); }
    public void startTracking(int user) { tracking.add(user); }
    public void stopTracking(int user) { tracking.remove(user); }

    public boolean isSkeletonTracking(int user) {
        return tracking.contains(user) && users.frame().containsKey(user);
    }

    public SkeletonJointPosition getSkeletonJointPosition(int user, SkeletonJoint joint) {
        Map<SkeletonJoint, Point3D> joints = users.frame().get(user);
        Point3D p = joints == null ? null : joints.get(joint);
        return p == null ? new SkeletonJointPosition(new Point3D(0, 0, 0), 0f) : new SkeletonJointPosition(p, 1f);
    }

    void onFrame(Set<Integer> present) {
        tracking.retainAll(present);
        for (Integer u : new HashSet<>(calibrating)) {
            calibrating.remove(u);
            calibrationComplete.notify(new CalibrationProgressEventArgs(u,
                    present.contains(u) ? CalibrationProgressStatus.OK : CalibrationProgressStatus.NO_USER));
        }
    }
}
