// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** Mirroring of a generator's output. */
public class MirrorCapability {
    private boolean mirror;

    /**
     * Only records the flag; OpenNI flips the output.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirrored() {
        return mirror;
    }
}
