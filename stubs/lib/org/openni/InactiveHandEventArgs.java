// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** A hand that is no longer tracked. */
public class InactiveHandEventArgs {
    private final int id;

    public InactiveHandEventArgs(int id) {
        this.id = id;
    }

    public int getId() { return id; }
}
