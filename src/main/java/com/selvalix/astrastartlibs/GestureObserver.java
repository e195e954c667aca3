/*
 * HandTracker registers this observer for recognized gestures. For each one it starts hand
 * tracking at the gesture's end position through the tracker's package-private hands generator.
 */
package com.selvalix.astrastartlibs;

import org.openni.GestureRecognizedEventArgs;
import org.openni.IObservable;
import org.openni.IObserver;
import org.openni.StatusException;

final class GestureObserver implements IObserver {
    private HandTracker tracker;

    GestureObserver(HandTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void update(IObservable observable, Object args) {
        GestureRecognizedEventArgs gestureEventArgs = (GestureRecognizedEventArgs) args;
        try {
            // the call throws StatusException without declaring it; this lets the catch compile
            if (false) {
                throw (StatusException) null;
            }
            // A StatusException from StartTracking is ignored, so a failed start leaves no trace.
            this.tracker.handsGenerator.StartTracking(gestureEventArgs.getEndPosition());
        } catch (StatusException e) {
        }
    }
}
