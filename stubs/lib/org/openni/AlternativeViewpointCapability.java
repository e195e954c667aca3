// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** Registration of a generator's output to another generator's viewpoint. */
public class AlternativeViewpointCapability {
    private final Generator owner;
    private Generator viewpoint;

    AlternativeViewpointCapability(Generator owner) {
        this.owner = owner;
    }

    public boolean isViewpointSupported(Generator other) {
        return other != null && other.context == owner.context;
    }

    /**
     * Only records the viewpoint; OpenNI re-registers this node's output to it.
     */
    public void setViewpoint(Generator other) {
        viewpoint = other;
    }

    public boolean isViewpointAs(Generator other) {
        return viewpoint == other;
    }
}
