// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A production node of the context; map generators have an output mode and a frame buffer. */
public class Generator {
    final Context context;
    private final int bytesPerPixel;
    private MapOutputMode mode = new MapOutputMode(640, 480, 30);
    private final MirrorCapability mirror = new MirrorCapability();
    private final FrameSyncCapability frameSync = new FrameSyncCapability(this);
    private final AlternativeViewpointCapability viewpoint = new AlternativeViewpointCapability(this);
    private boolean generating;

    Generator(Context context, int bytesPerPixel) {
        this.context = context;
        this.bytesPerPixel = bytesPerPixel;
        context.nodes.add(this);
    }

    public void startGenerating() { generating = true; }
    public void stopGenerating() { generating = false; }
    public boolean isGenerating() { return generating; }
    public void dispose() { generating = false; context.nodes.remove(this); }
    public int getFrameID() { return context.frameId; }
    public MapOutputMode getMapOutputMode() { return mode; }
    /**
     * Any mode is accepted and kept, while OpenNI rejects modes the node does not support.
     */
    public void setMapOutputMode(MapOutputMode mode) { this.mode = mode; }
    public MirrorCapability getMirrorCapability() { return mirror; }
    public FrameSyncCapability getFrameSyncCapability() { return frameSync; }
    public AlternativeViewpointCapability getAlternativeViewpointCapability() { return viewpoint; }

    public int getDataSize() {
        return mode.getXRes() * mode.getYRes() * bytesPerPixel;
    }

    /** The frame's pixels; this sensor's frames carry no image, so all are zero. */
    public ByteBuffer createDataByteBuffer() {
        return ByteBuffer.allocateDirect(getDataSize()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes zeros instead of the frame's data, up to size bytes or the buffer's room, then flips
     * the buffer for reading.
     */
    public void copyDataToBuffer(ByteBuffer buffer, int size) {
        for (int i = 0; i < size && buffer.hasRemaining(); i++) buffer.put((byte) 0);
        buffer.flip();
    }
}
