// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.nio.ByteBuffer;

/** A depth frame: 16-bit depths in millimetres. */
public class DepthMap {
    private final int xRes;
    private final int yRes;
    private final ByteBuffer data;

    DepthMap(int xRes, int yRes, ByteBuffer data) {
        this.xRes = xRes;
        this.yRes = yRes;
        this.data = data;
    }

    public int getXRes() { return xRes; }
    public int getYRes() { return yRes; }
    public short readPixel(int x, int y) { return data.getShort((y * xRes + x) * 2); }
}
