// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** Frame synchronisation between the depth and image generators of one sensor. */
public class FrameSyncCapability {
    private final Generator owner;
    private Generator synced;

    FrameSyncCapability(Generator owner) {
        this.owner = owner;
    }

    public boolean canFrameSyncWith(Generator other) {
        return other != null && other.context == owner.context;
    }

    /**
     * Only records the pairing; OpenNI then synchronises the two nodes' frames.
     */
    public void frameSyncWith(Generator other) {
        synced = other;
    }

    public boolean isFrameSyncedWith(Generator other) {
        return synced == other;
    }
}
