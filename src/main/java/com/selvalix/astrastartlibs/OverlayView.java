/*
 * GL surface that holds the OverlayItems drawn by its OverlayRenderer. updateItems replaces the
 * list under lock, the object the renderer also holds while drawing, and then requests a render.
 */
package com.selvalix.astrastartlibs;

import android.content.Context;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public final class OverlayView extends GLSurfaceView {
    Object lock;
    List<OverlayItem> items;

    public final synchronized void updateItems(List<OverlayItem> new_items) {
        synchronized (this.lock) {
            // The items are copied into this view's own list, so later changes to the caller's
            // list do not reach the renderer until the next update.
            this.items.clear();
            this.items.addAll(new_items);
        }
        requestRender();
    }

    public OverlayView(Context context) {
        super(context);
        new Paint();
        this.lock = new Object();
        this.items = new ArrayList<OverlayItem>();
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(-3);
        setRenderer(new OverlayRenderer(this, context));
        setRenderMode(0);
    }
}
