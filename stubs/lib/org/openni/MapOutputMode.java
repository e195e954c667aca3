// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** Resolution and frame rate of a map generator. */
public class MapOutputMode {
    private int xRes;
    private int yRes;
    private int fps;

    public MapOutputMode(int xRes, int yRes, int fps) {
        this.xRes = xRes;
        this.yRes = yRes;
        this.fps = fps;
    }

    public int getXRes() { return xRes; }
    public int getYRes() { return yRes; }
    public int getFPS() { return fps; }
    public void setXRes(int xRes) { this.xRes = xRes; }
    public void setYRes(int yRes) { this.yRes = yRes; }
    public void setFPS(int fps) { this.fps = fps; }
}
