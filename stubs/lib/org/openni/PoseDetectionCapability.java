// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.util.HashSet;
import java.util.Set;

/** Detection of the calibration pose: a user watched for a pose strikes it on the next frame. */
public class PoseDetectionCapability {
    private final Observable<PoseDetectionEventArgs> poseDetected = new Observable<>();
    final Set<Integer> watched = new HashSet<>();

    public IObservable<PoseDetectionEventArgs> getPoseDetectedEvent() { return poseDetected; }

    /**
     * The pose is ignored; OpenNI detects only the named pose.
     */
    public void startPoseDetection(String pose, int user) { watched.add(user); }

    public void stopPoseDetection(int user) { watched.remove(user); }

    void onFrame(Set<Integer> present) {
        for (Integer u : new HashSet<>(watched)) {
            if (present.contains(u)) poseDetected.notify(new PoseDetectionEventArgs(u));
        }
    }
}
