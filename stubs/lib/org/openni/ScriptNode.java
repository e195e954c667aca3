// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** The node of the XML script a context was created from. */
public class ScriptNode {
    /**
     * Empty; OpenNI releases the script node here.
     */
    public void dispose() {
    }
}
