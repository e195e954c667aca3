// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** A tracked hand and its position in this frame. */
public class ActiveHandEventArgs {
    private final int id;
    private final Point3D position;

    public ActiveHandEventArgs(int id, Point3D position) {
        this.id = id;
        this.position = position;
    }

    public int getId() { return id; }
    public Point3D getPosition() { return position; }
}
