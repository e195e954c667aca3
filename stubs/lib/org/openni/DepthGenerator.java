// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/**
 * The depth camera of the sensor. Real-world points (mm, camera at the origin) and projective points
 * (pixel x, y and depth z) convert with the Astra's field of view, 58.4 by 45.5 degrees.
 */
public class DepthGenerator extends Generator {
    private static final double H_FOV = Math.toRadians(58.4);
    private static final double V_FOV = Math.toRadians(45.5);

    private DepthGenerator(Context context) {
        super(context, 2);
    }

    public static DepthGenerator create(Context context) {
        return new DepthGenerator(context);
    }

    public DepthMetaData getMetaData() {
        MapOutputMode m = getMapOutputMode();
        // The depth map holds only zeros here; in OpenNI it carries the sensor's depths.
        return new DepthMetaData(new DepthMap(m.getXRes(), m.getYRes(), createDataByteBuffer()), getFrameID());
    }

    /**
     * The scales come from fixed angles rather than from the field of view that OpenNI reads from
     * the device.
     */
    private double xScale() { return getMapOutputMode().getXRes() / (2 * Math.tan(H_FOV / 2)); }
    private double yScale() { return getMapOutputMode().getYRes() / (2 * Math.tan(V_FOV / 2)); }

    public Point3D convertRealWorldToProjective(Point3D p) {
        MapOutputMode m = getMapOutputMode();
        if (p.getZ() == 0) return new Point3D(0, 0, 0);
        return new Point3D((float) (m.getXRes() / 2.0 + p.getX() * xScale() / p.getZ()),
                (float) (m.getYRes() / 2.0 - p.getY() * yScale() / p.getZ()), p.getZ());
    }

    public Point3D convertProjectiveToRealWorld(Point3D p) {
        MapOutputMode m = getMapOutputMode();
        return new Point3D((float) ((p.getX() - m.getXRes() / 2.0) * p.getZ() / xScale()),
                (float) ((m.getYRes() / 2.0 - p.getY()) * p.getZ() / yScale()), p.getZ());
    }

    public Point3D[] convertRealWorldToProjective(Point3D[] points) {
        Point3D[] out = new Point3D[points.length];
        for (int i = 0; i < points.length; i++) out[i] = convertRealWorldToProjective(points[i]);
        return out;
    }

    public Point3D[] convertProjectiveToRealWorld(Point3D[] points) {
        Point3D[] out = new Point3D[points.length];
        for (int i = 0; i < points.length; i++) out[i] = convertProjectiveToRealWorld(points[i]);
        return out;
    }
}
