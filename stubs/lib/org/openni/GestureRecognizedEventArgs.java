// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** A gesture the frame recognized, and the point where it ended. */
public class GestureRecognizedEventArgs {
    private final String gesture;
    private final Point3D endPosition;

    public GestureRecognizedEventArgs(String gesture, Point3D endPosition) {
        this.gesture = gesture;
        this.endPosition = endPosition;
    }

    public String getGesture() { return gesture; }
    public Point3D getEndPosition() { return endPosition; }
}
