/*
 * GL renderer for OverlayView that draws two textured layers, one loaded from
 * GlobalOSDService.overlayBitmap and one from cursorBitmap when the surface is created. Each frame
 * clears the surface under the view's lock and then draws both layers once for every OverlayItem
 * in the view's list. With an empty list, the frame is only cleared.
 */
package com.selvalix.astrastartlibs;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class OverlayRenderer implements GLSurfaceView.Renderer {
    private Context context;
    private TextureLayer leftLayer;
    private TextureLayer rightLayer;
    private OverlayView overlayView;
    /**
     * Distance along negative z at which both layers are drawn; 32 lies inside the 0.1 to 100 clip
     * range set in onSurfaceChanged.
     */
    private float viewDistance;
    private float depthOffset;

    public OverlayRenderer(OverlayView view, Context context) {
        this.overlayView = view;
        this.viewDistance = 32.0f;
        this.depthOffset = 7.0f;
        this.context = context;
        this.leftLayer = new TextureLayer();
        this.rightLayer = new TextureLayer();
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        synchronized (this.overlayView.lock) {
            gl.glClear(16640);
            for (OverlayItem item : this.overlayView.items) {
                gl.glLoadIdentity();
                gl.glTranslatef(-22.0f, 12.0f, -this.viewDistance);
                this.leftLayer.draw(gl);
                gl.glLoadIdentity();
                gl.glTranslatef(-22.0f, 12.0f, -this.viewDistance);
                this.rightLayer.draw(gl);
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero height is raised to 1 so that the aspect ratio passed to gluPerspective stays
        // finite.
        int viewHeight = height;
        if (viewHeight == 0) {
            viewHeight = 1;
        }
        gl.glViewport(0, 0, width, viewHeight);
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / viewHeight, 0.1f, 100.0f);
        gl.glMatrixMode(5888);
        gl.glLoadIdentity();
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Textures are loaded only here, so a bitmap assigned to GlobalOSDService after this point
        // is not shown until the surface is created again.
        this.leftLayer.loadTexture(gl, GlobalOSDService.overlayBitmap);
        this.rightLayer.loadTexture(gl, GlobalOSDService.cursorBitmap);
        gl.glEnable(3553);
        gl.glEnable(3042);
        gl.glBlendFunc(1, 771);
        gl.glEnable(3008);
        gl.glAlphaFunc(516, 0.01f);
        gl.glShadeModel(7425);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClearDepthf(1.0f);
        gl.glDepthFunc(515);
        gl.glHint(3152, 4354);
    }
}
