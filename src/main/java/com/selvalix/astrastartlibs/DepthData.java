/*
 * Wraps one OpenNI depth generator created from the AstraContext's OpenNI context and exposes its
 * frames, metadata and coordinate conversions. Callers construct it, may set the output mode and
 * mirror, and may sync frames or align viewpoints with an RGBData's image generator. They then
 * call start and read frames through getByteBuffer, getDepthMap or getDepthMetaData. The generator
 * field is static, so every DepthData instance uses whichever generator was created last.
 */
package com.selvalix.astrastartlibs;

import com.selvalix.astrakernel.AstraContext;

import java.nio.ByteBuffer;

import org.openni.DepthGenerator;
import org.openni.DepthMap;
import org.openni.DepthMetaData;
import org.openni.MapOutputMode;
import org.openni.Point3D;
import org.openni.StatusException;

public class DepthData {
    private static DepthGenerator depthGenerator;
    /**
     * Cached frame copy owned by this instance; it is null until the first getByteBuffer call and
     * again after close.
     */
    private ByteBuffer byteBuffer;

    /**
     * The four conversion methods hand the points straight to the shared generator; the array
     * forms convert a whole batch in one call.
     */
    public Point3D convertProjectiveToRealWorld(Point3D point) {
        return depthGenerator.convertProjectiveToRealWorld(point);
    }

    public Point3D convertRealWorldToProjective(Point3D point) {
        return depthGenerator.convertRealWorldToProjective(point);
    }

    public Point3D[] convertProjectiveToRealWorld(Point3D[] points) {
        return depthGenerator.convertProjectiveToRealWorld(points);
    }

    public Point3D[] convertRealWorldToProjective(Point3D[] world) {
        return depthGenerator.convertRealWorldToProjective(world);
    }

    public DepthData(AstraContext context) {
        depthGenerator = DepthGenerator.create(context.m_opennicontext);
    }

    /**
     * The frame-sync and viewpoint methods take the other stream from RGBData.getGenerator, so
     * that RGBData must already be constructed.
     */
    public boolean canFrameSyncWith(RGBData other) {
        return depthGenerator.getFrameSyncCapability().canFrameSyncWith(other.getGenerator());
    }

    /**
     * A failure in stopGenerating is printed and swallowed so that dispose still runs; the cached
     * buffer is then cleared and released.
     */
    public void close() {
        try {
            depthGenerator.stopGenerating();
        } catch (Exception e) {
            e.printStackTrace();
        }
        depthGenerator.dispose();
        if (byteBuffer != null) {
            byteBuffer.clear();
            byteBuffer = null;
        }
    }

    public void frameSyncWith(RGBData other) {
        depthGenerator.getFrameSyncCapability().frameSyncWith(other.getGenerator());
    }

    /**
     * Reuses the cached buffer when its size still matches the frame and copies the latest frame
     * into it; otherwise the generator creates a new buffer. For example, with getDataSize at
     * 614400 and a cached limit of 614400 the frame is copied in place, but after setMapOutputMode
     * changes the resolution the sizes differ and a fresh buffer replaces the old one.
     */
    public ByteBuffer getByteBuffer() {
        if (byteBuffer != null) {
            // clear() moves the limit back to the capacity, so the test below compares the
            // buffer's full size with the frame size.
            byteBuffer.clear();
            if (byteBuffer.limit() == getDataSize()) {
                depthGenerator.copyDataToBuffer(byteBuffer, getDataSize());
            } else {
                byteBuffer = depthGenerator.createDataByteBuffer();
            }
        } else {
            byteBuffer = depthGenerator.createDataByteBuffer();
        }
        return byteBuffer;
    }

    public int getDataSize() {
        return depthGenerator.getDataSize();
    }

    public DepthMap getDepthMap() {
        return depthGenerator.getMetaData().getData();
    }

    public DepthMetaData getDepthMetaData() {
        return depthGenerator.getMetaData();
    }

    public int getFrameId() {
        return depthGenerator.getFrameID();
    }

    public DepthGenerator getGenerator() {
        return depthGenerator;
    }

    public boolean isFrameSyncedWith(RGBData other) {
        return depthGenerator.getFrameSyncCapability().isFrameSyncedWith(other.getGenerator());
    }

    public boolean isViewpointAs(RGBData other) {
        return depthGenerator.getAlternativeViewpointCapability().isViewpointAs(other.getGenerator());
    }

    public boolean isViewpointSupported(RGBData other) {
        return depthGenerator.getAlternativeViewpointCapability().isViewpointSupported(other.getGenerator());
    }

    /**
     * Reads the current mode, changes only resolution and frame rate, and writes it back, so other
     * fields of the mode keep their values.
     */
    public void setMapOutputMode(int width,int height,int fps){
        MapOutputMode depthMode = depthGenerator.getMapOutputMode();
            depthMode.setXRes(width);
            depthMode.setYRes(height);
            depthMode.setFPS(fps);
            depthGenerator.setMapOutputMode(depthMode);

    }

    /**
     * Unlike the other methods, this one checks for a missing generator, which is null until the
     * first DepthData is constructed; a StatusException is only printed.
     */
    public void setMirror(boolean mirrored) {
        if (depthGenerator != null) {
            try {
                // the call throws StatusException without declaring it; this lets the catch compile
                if (false) {
                    throw (StatusException) null;
                }
                depthGenerator.getMirrorCapability().setMirror(mirrored);
            } catch (StatusException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Aligns the depth output to the RGBData's viewpoint; a StatusException is printed, not
     * thrown.
     */
    public void setViewpoint(RGBData other) {
        try {
            // the call throws StatusException without declaring it; this lets the catch compile
            if (false) {
                throw (StatusException) null;
            }
            depthGenerator.getAlternativeViewpointCapability().setViewpoint(other.getGenerator());
        } catch (StatusException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        depthGenerator.startGenerating();
    }

    /**
     * Clears the cached buffer but keeps it, so getByteBuffer can reuse it after a restart.
     */
    public void stop() {
        depthGenerator.stopGenerating();
        if (byteBuffer != null) {
            byteBuffer.clear();
        }
    }
}
