// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package com.selvalix.astrastartlibs;

import com.selvalix.astrakernel.AstraContext;
import org.openni.Point3D;

public class DepthData {
    public DepthData(AstraContext context) {
    }

    public void setMapOutputMode(int width, int height, int fps) {
    }

    public Point3D convertRealWorldToProjective(Point3D p) {
        return p;
    }

    public void close() {
    }
}
