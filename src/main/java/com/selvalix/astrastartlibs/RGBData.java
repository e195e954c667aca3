/*
 * Wraps one OpenNI image generator created from the AstraContext's OpenNI context, in the same way
 * DepthData wraps depth. Callers set the output mode and mirror, call start, and then read color
 * frames either as a reused byte buffer or as an ImageMap. DepthData uses getGenerator to sync
 * frames and align viewpoints with this stream. The generator is static, so every instance shares
 * the one created last.
 */
package com.selvalix.astrastartlibs;

import com.selvalix.astrakernel.AstraContext;

import java.nio.ByteBuffer;

import org.openni.ImageGenerator;
import org.openni.ImageMap;
import org.openni.MapOutputMode;
import org.openni.StatusException;

public class RGBData {
    private static ImageGenerator imageGenerator;
    private ByteBuffer byteBuffer;

    public RGBData(AstraContext context) {
        imageGenerator = ImageGenerator.create(context.m_opennicontext);
    }

    public void close() {
        try {
            // the call throws StatusException without declaring it; this lets the catch compile
            if (false) {
                throw (StatusException) null;
            }
            imageGenerator.stopGenerating();
        } catch (StatusException e) {
            e.printStackTrace();
        }
        imageGenerator.dispose();
        if (byteBuffer != null) {
            byteBuffer.clear();
            byteBuffer = null;
        }
    }

    /**
     * Copies the current frame into the given buffer, up to size; getByteBuffer passes the
     * generator's own data size.
     */
    public void copyToBuffer(ByteBuffer buffer, int size) {
        imageGenerator.copyDataToBuffer(buffer, size);
    }

    public ByteBuffer createByteBuffer() {
        return imageGenerator.createDataByteBuffer();
    }

    /**
     * Uses the same reuse rule as DepthData. After clear() the limit equals the capacity, and a
     * buffer whose size still matches getDataSize receives the new frame in place. Otherwise a new
     * buffer is created, for example after setMapOutputMode changes the resolution.
     */
    public ByteBuffer getByteBuffer() {
        if (byteBuffer != null) {
            byteBuffer.clear();
            if (byteBuffer.limit() == getDataSize()) {
                copyToBuffer(byteBuffer, getDataSize());
            } else {
                byteBuffer = createByteBuffer();
            }
        } else {
            byteBuffer = createByteBuffer();
        }
        return byteBuffer;
    }

    public int getDataSize() {
        return imageGenerator.getDataSize();
    }

    public int getFrameId() {
        return imageGenerator.getFrameID();
    }

    public ImageGenerator getGenerator() {
        return imageGenerator;
    }

    public ImageMap getImageMap() {
        return imageGenerator.getMetaData().getData();
    }

    public void setMapOutputMode(int width,int height,int fps){
        MapOutputMode colorMode = imageGenerator.getMapOutputMode();
            colorMode.setXRes(width);
            colorMode.setYRes(height);
            colorMode.setFPS(fps);
            imageGenerator.setMapOutputMode(colorMode);

    }

    public void setMirror(boolean mirrored) {
        imageGenerator.getMirrorCapability().setMirror(mirrored);
    }

    public void start() {
        imageGenerator.startGenerating();
    }

    /**
     * Unlike DepthData.stop, this drops the cached buffer, so the next getByteBuffer call
     * allocates a new one.
     */
    public void stop() {
        imageGenerator.stopGenerating();
        if (byteBuffer != null) {
            byteBuffer.clear();
            byteBuffer = null;
        }
    }
}
