// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The users in view: a user the frame brings is new (NewUser event), one it drops is lost. */
public class UserGenerator extends Generator {
    private final Observable<UserEventArgs> newUser = new Observable<>();
    private final Observable<UserEventArgs> lostUser = new Observable<>();
    private final SkeletonCapability skeleton = new SkeletonCapability(this);
    private final PoseDetectionCapability pose = new PoseDetectionCapability();
    private Map<Integer, Map<SkeletonJoint, Point3D>> frame = new HashMap<>();

    private UserGenerator(Context context) {
        super(context, 2);
    }

    /**
     * Never throws here, unlike OpenNI, whose create declares GeneralException.
     */
    public static UserGenerator create(Context context) {
        return new UserGenerator(context);
    }

    public IObservable<UserEventArgs> getNewUserEvent() { return newUser; }
    public IObservable<UserEventArgs> getLostUserEvent() { return lostUser; }
    public SkeletonCapability getSkeletonCapability() { return skeleton; }
    public PoseDetectionCapability getPoseDetectionCapability() { return pose; }

    public int[] getUsers() {
        return frame.keySet().stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    Map<Integer, Map<SkeletonJoint, Point3D>> frame() {
        return frame;
    }

    /**
     * Fires NewUser and LostUser from map keys alone, not from OpenNI's native tracker.
     */
    void onFrame(Map<Integer, Map<SkeletonJoint, Point3D>> next) {
        Set<Integer> before = new HashSet<>(frame.keySet());
        frame = next;
        for (Integer u : next.keySet()) if (!before.contains(u)) newUser.notify(new UserEventArgs(u));
        for (Integer u : before) if (!next.containsKey(u)) lostUser.notify(new UserEventArgs(u));
        pose.onFrame(next.keySet());
        skeleton.onFrame(next.keySet());
    }
}
