/*
 * Keeps one texture name and two vertex buffers. loadTexture uploads the bitmap with linear
 * filtering and resizes the quad to the bitmap; draw binds that texture and draws the quad as a
 * four-vertex triangle strip. loadTexture must run on the GL thread before draw, because draw
 * binds textures[0], which stays zero until then.
 */
package com.selvalix.astrastartlibs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One bitmap as a GL texture on a quad hanging down and right from the current origin, one unit
 * per 32 pixels. OverlayRenderer loads it when the surface is made and draws it every frame.
 */
final class TextureLayer {
    private final int[] textures = new int[1];
    /**
     * A unit square until loadTexture replaces it with the bitmap's size, which is why it isn't
     * final.
     */
    private FloatBuffer vertices = quad(1.0f, 1.0f);
    /**
     * Texture coordinates stay 0..1 so the whole image maps onto the quad, corner for corner with
     * the vertices.
     */
    private final FloatBuffer texCoords = quad(1.0f, 1.0f);

    void loadTexture(GL10 gl, Bitmap bitmap) {
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // Worked: a 64x32 bitmap gives w 2 and h -1, so the quad spans x 0..2 and y 0..-1, going
        // down from the origin.
        vertices = quad(bitmap.getWidth() / 32.0f, -bitmap.getHeight() / 32.0f);
    }

    void draw(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Two floats per vertex, tightly packed (stride 0), matching what quad builds.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // Turned off again so later drawing isn't fed these arrays.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    private static FloatBuffer quad(float w, float h) {
        // Corners in strip order (0,0), (0,h), (w,0), (w,h): two triangles that cover the
        // rectangle.
        float[] points = {0, 0, 0, h, w, 0, w, h};
        // Direct buffer in native byte order, 4 bytes per float, as GL pointer calls need.
        FloatBuffer buffer = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so GL reads from the first float.
        buffer.put(points).position(0);
        return buffer;
    }
}
