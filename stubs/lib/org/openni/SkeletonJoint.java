// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/**
 * Omits OpenNI's wrist, collar and other joints.
 */
public enum SkeletonJoint {
    HEAD, NECK, TORSO, LEFT_SHOULDER, LEFT_ELBOW, LEFT_HAND, RIGHT_SHOULDER, RIGHT_ELBOW, RIGHT_HAND,
    LEFT_HIP, LEFT_KNEE, LEFT_FOOT, RIGHT_HIP, RIGHT_KNEE, RIGHT_FOOT
}
