// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** A joint's real-world position and the confidence in it. */
public class SkeletonJointPosition {
    private final Point3D position;
    private final float confidence;

    public SkeletonJointPosition(Point3D position, float confidence) {
        this.position = position;
        this.confidence = confidence;
    }

    public Point3D getPosition() { return position; }
    public float getConfidence() { return confidence; }
}
