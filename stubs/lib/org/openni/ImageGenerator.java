// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** The colour camera of the sensor. */
public class ImageGenerator extends Generator {
    private ImageGenerator(Context context) {
        super(context, 3);
    }

    public static ImageGenerator create(Context context) {
        return new ImageGenerator(context);
    }

    public ImageMetaData getMetaData() {
        MapOutputMode m = getMapOutputMode();
        // The pixels are all zero; OpenNI fills them from the camera.
        return new ImageMetaData(new ImageMap(m.getXRes(), m.getYRes(), createDataByteBuffer()), getFrameID());
    }
}
