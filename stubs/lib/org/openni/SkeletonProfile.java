// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** Which joints the skeleton tracks. */
public enum SkeletonProfile {
    NONE, ALL, UPPER_BODY, LOWER_BODY, HEAD_HANDS
}
