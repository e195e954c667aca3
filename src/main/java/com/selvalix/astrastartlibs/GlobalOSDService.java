/*
 * Android service whose static fields hold the overlay state shared across the package: the
 * bitmaps, the overlay items, the screen size, the window layout params and the updateStatus
 * array. StatusReceiver writes the position and screen size, sets updated and notifies updateLock.
 * TrackingView sizes itself from screenWidth and screenHeight and passes overlayItems to
 * OverlayView. onDestroy marks the service destroyed and removes trackingView from the window
 * manager.
 */
package com.selvalix.astrastartlibs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class GlobalOSDService extends Service {

    private static DisplayMetrics displayMetrics = new DisplayMetrics();
    private static WindowManager.LayoutParams overlayParams;
    public static Bitmap overlayBitmap = null;
    public static Bitmap cursorBitmap = null;
    private static int lastX = 0;
    private static int lastY = 0;

    protected static WindowManager.LayoutParams layoutParams;

    /**
     * Only changes the fields; the window moves when StatusReceiver passes layoutParams to
     * updateViewLayout.
     */
    public static void setWindowPosition(int x, int y)
    {
        layoutParams.x = x;
        layoutParams.y = y;
    }

    public static List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    static int screenWidth = 1280;
    static int screenHeight = 800;

    public static void setScreenSize(int width,int height){
        screenWidth = width;
        screenHeight = height;
    }

    protected TrackingView trackingView;
    OverlayView overlayView;

    protected boolean destroyed = false;
    protected boolean updated;
    long startNanos = System.nanoTime();
    private StatusReceiver statusReceiver;

    public Object updateLock = new Object();
    /**
     * StatusReceiver reads indices 0 and 1 as the window x and y, and indices 2 and 3 as the
     * screen width and height.
     */
    public static int updateStatus[] = {500,0,300,200};


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int arg1, int arg2) {
        throw new NullPointerException();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(trackingView);
    }
}
