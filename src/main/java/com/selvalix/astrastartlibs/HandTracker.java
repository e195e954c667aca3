/*
 * Creates an OpenNI gesture generator and a hands generator from the AstraContext's OpenNI context
 * and links them. A GestureObserver listens for recognized gestures and starts hand tracking at
 * each gesture's end point. Clients subscribe to hand create, update and destroy events through
 * the add-observer methods, or start tracking directly at a known point with startTracking. close
 * disposes both generators.
 */
package com.selvalix.astrastartlibs;

import com.selvalix.astrakernel.AstraContext;

import org.openni.ActiveHandEventArgs;
import org.openni.GestureGenerator;
import org.openni.HandsGenerator;
import org.openni.IObserver;
import org.openni.InactiveHandEventArgs;
import org.openni.Point3D;

public class HandTracker {
    HandsGenerator handsGenerator;
    private GestureGenerator gestureGenerator;

    public HandTracker(AstraContext context) {
        this.gestureGenerator = GestureGenerator.create(context.m_opennicontext);
        this.handsGenerator = HandsGenerator.create(context.m_opennicontext);
        // Both constructors smooth hand positions with a factor of 0.1 before any tracking starts.
        this.handsGenerator.SetSmoothing(0.1f);
        // The one-argument constructor always subscribes to the "Wave" gesture.
        this.gestureGenerator.addGesture("Wave");
        this.gestureGenerator.getGestureRecognizedEvent().addObserver(new GestureObserver(this));
    }

    public HandTracker(AstraContext context, boolean enable_gestur, String type) {
        this.gestureGenerator = GestureGenerator.create(context.m_opennicontext);
        this.handsGenerator = HandsGenerator.create(context.m_opennicontext);
        this.handsGenerator.SetSmoothing(0.1f);
        // With enable_gestur false, no gesture is added and no observer is registered, so tracking
        // starts only through startTracking.
        if(enable_gestur){
            this.gestureGenerator.addGesture(type);
            this.gestureGenerator.getGestureRecognizedEvent().addObserver(new GestureObserver(this));
        }
    }

    public void addHandCreateObserver(IObserver<ActiveHandEventArgs> observer) {
        this.handsGenerator.getHandCreateEvent().addObserver(observer);
    }

    public void addHandDestroyedObserver(IObserver<InactiveHandEventArgs> observer) {
        this.handsGenerator.getHandDestroyEvent().addObserver(observer);
    }

    public void addHandUpdatedObserver(IObserver<ActiveHandEventArgs> observer) {
        this.handsGenerator.getHandUpdateEvent().addObserver(observer);
    }

    public void close() {
        this.gestureGenerator.dispose();
        this.handsGenerator.dispose();
    }

    public GestureGenerator getGestureGenerator() {
        return this.gestureGenerator;
    }

    public HandsGenerator getHandsGenerator() {
        return this.handsGenerator;
    }

    public void startTracking(Point3D point) {
        this.handsGenerator.StartTracking(point);
    }
}
