/*
 * GL surface for the tracking display. Its drawing is done natively through NativeRenderer, and it
 * renders only when updateFrame asks. updateFrame first pushes GlobalOSDService.overlayItems to
 * the service's OverlayView when an overlay bitmap exists. It then reads a frame natively and
 * requests a render, all while holding the monitor that the renderer also locks.
 */
package com.selvalix.astrastartlibs;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import com.selvalix.astrakernel.NativeMethods;

public final class TrackingView extends GLSurfaceView {
    private GlobalOSDService service;
    private NativeRenderer renderer;
    private Paint paint;

    public final synchronized void updateFrame() {
        if (GlobalOSDService.overlayBitmap != null) {
            this.service.overlayView.updateItems(GlobalOSDService.overlayItems);
        }
        NativeMethods.nativeReadFrameTrans();
        requestRender();
    }

    public TrackingView(GlobalOSDService service, Context context) {
        super(context);
        this.service = service;
        new RectF();
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(-3);
        this.renderer = new NativeRenderer(this);
        setRenderer(this.renderer);
        setRenderMode(0);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(1.0f);
        this.paint.setColor(-16711681);
        this.paint.setTextSize(20.0f);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always takes the size last set through
        // GlobalOSDService.setScreenSize, which is 1280 by 800 until a status broadcast changes
        // it.
        setMeasuredDimension(GlobalOSDService.screenWidth, GlobalOSDService.screenHeight);
    }
}
