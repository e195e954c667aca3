/*
 * A custom View that draws a shelf outline scaled to a real-world width and height. It adds column
 * dividers, one horizontal line per map entry with labels for each column, an optional marker and
 * label, and a fixed origin dot at the bottom left. setTrueWidthHeight2 must be called before
 * setMarker or before data is drawn, since both divide by the true height. onDraw recomputes
 * drawWidth and drawHeight, which setMarker then uses, so marker pixels depend on the size at the
 * last draw.
 */
package com.dorsazo.hardware.view;

import hardware.HardwareLog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;
import java.util.Set;

public class ShelfView extends View {
    private Paint paint;
    private int markerX = 0;
    private int markerY = 0;
    private String tag = ShelfView.class.getName();
    private int width;
    private int height;
    private int drawWidth;
    private int drawHeight;
    private float scale;
    private int layers;
    private int columns;
    private Map data;
    private String label;

    public ShelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();

    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#D84339"));
        paint.setStrokeWidth(2);
    }

    public void setData(Map data) {
        this.data = data;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Converts true coordinates to drawn pixels and flips y, because true y grows upward. For
     * example, true 200x100 drawn at 400x200 maps (50, 25) to (100, 150).
     */
    public void setMarker(float x, float y) {
        markerX = (int) (x / width * drawWidth);
        markerY = (int) ((height - y) / height * drawHeight);
        invalidate();
    }

    public void setTrueWidthHeight2(int width, int height) {
        HardwareLog.logInfo(tag, String.format("[setTrueWidthHeight()][width %s][height %s]", width, height));

        this.width = width;
        this.height = height;
        // Width-to-height ratio, e.g. 300x100 gives 3.0; onDraw uses it to pick which side fills
        // the view.
        scale = 1.0f * width / height;
        HardwareLog.logInfo(tag, String.format("[setTrueWidthHeight()][scale %f]", scale));

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // fit the true aspect ratio into the view
        if (scale > 1.0f) {
            drawWidth = width;
            int fittedHeight = (int) (width / scale);
            drawHeight = fittedHeight;
            if (fittedHeight > height) {
                drawHeight = height;
                drawWidth = (int) (1.0f * width / (1.0f * fittedHeight / height));
            }
        } else {
            drawHeight = height;
            int fittedWidth = (int) (height * scale);
            drawWidth = fittedWidth;
            if (fittedWidth > width) {
                drawWidth = width;
                drawHeight = (int) (1.0f * height / (1.0f * fittedWidth / width));
            }
        }
        Rect rect = new Rect(0, 0, drawWidth, drawHeight);

        paint.setColor(Color.parseColor("#373234"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#D84339"));
        canvas.drawRect(rect, paint);


        // Column width truncated to whole pixels; only columns-1 inner dividers are drawn because
        // the outline already forms the edges.
        int x = (int) (drawWidth * 1.0f / columns);
        for (int i = 0; i < columns - 1; i++) {
            canvas.drawLine(x * i + x, 0, x * i + x, drawHeight, paint);
        }


        if (data != null) {
            int scaleSum = 0;
            // Each value must be an Integer height in true units. Its line sits at drawHeight
            // minus value/height of drawHeight. The first entry's labels sit halfway up to its
            // line, and later ones sit halfway between their line and the previous entry's line,
            // in the map's iteration order.
            for (String scaleName : (Set<String>) data.keySet()) {
                int scale = (int) data.get(scaleName);

                canvas.drawLine(0, (drawHeight - 1.0f * scale / this.height * drawHeight), drawWidth, drawHeight - (1.0f * scale / this.height) * drawHeight, paint);
                paint.setTextSize(15);
                //第一个
                if (scaleSum == 0) {

                    for (int i = 0; i < columns; i++) {
                        canvas.drawText(String.format("[ %s : %d ]", scaleName, i), (float) (x * i + x * 0.4), drawHeight - (1.0f * scale / this.height) * drawHeight * 0.5f, paint);
                    }
                } else {
                    for (int i = 0; i < columns; i++) {
                        canvas.drawText(String.format("[ %s : %d ]", scaleName, i), (float) (x * i + x * 0.4), drawHeight - (1.0f * scale / this.height) * drawHeight + ((scale - scaleSum) * 1.0f / this.height) * drawHeight / 2, paint);
                    }
                }
                scaleSum = scale;
            }
        }

        // A coordinate of exactly 0 on either axis hides the marker, e.g. a point on the left
        // edge.
        if (markerX != 0 && markerY != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(255, 0, 255, 0);
            canvas.drawCircle(markerX, markerY, 10, paint);
        }

        if (label != null) {
            paint.setTextSize(50);
            // The label's text starts at the centre of the drawn area rather than being centred on
            // it.
            canvas.drawText(label, drawWidth >> 1, drawHeight >> 1, paint);
        }


        // The origin dot and its caption mark the bottom-left corner as the radar position.
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255, 0, 0, 255);
        canvas.drawCircle(0, drawHeight, 30, paint);

        paint.setARGB(255, 255, 0, 0);
        paint.setTextSize(30);
        canvas.drawText("雷达位置", 0, drawHeight - 10, paint);
    }

    public void setLayers(int layers) {
        this.layers = layers;
    }

    /**
     * Sets the column count that onDraw divides by; with no invalidate, the change shows on the
     * next redraw, as with setLabel.
     */
    public void setclumn(int clumn) {
        this.columns = clumn;
    }
}
