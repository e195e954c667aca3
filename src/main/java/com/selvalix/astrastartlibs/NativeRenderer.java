/*
 * GL renderer for TrackingView that forwards each surface callback to NativeMethods. Drawing runs
 * while holding the view's monitor. That is the same monitor TrackingView's synchronized
 * updateFrame holds while it reads a frame natively, so these two native calls never run at the
 * same time.
 */
package com.selvalix.astrastartlibs;

import android.opengl.GLSurfaceView;

import com.selvalix.astrakernel.NativeMethods;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class NativeRenderer implements GLSurfaceView.Renderer {
    private TrackingView view;

    NativeRenderer(TrackingView view) {
        this.view = view;
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        synchronized (this.view) {
            NativeMethods.nativeOnDrawFrameTrans();
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        NativeMethods.nativeOnSurfaceChanged(width, height);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        NativeMethods.nativeOnSurfaceCreated();
    }
}
