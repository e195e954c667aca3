// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** The current depth frame and its number. */
public class DepthMetaData {
    private final DepthMap data;
    private final int frameId;

    DepthMetaData(DepthMap data, int frameId) {
        this.data = data;
        this.frameId = frameId;
    }

    public DepthMap getData() { return data; }
    public int getFrameID() { return frameId; }
}
