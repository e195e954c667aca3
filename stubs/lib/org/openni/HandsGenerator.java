// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.util.Map;

/**
 * Tracks one hand from the point StartTracking gives: the next frame creates it there, each later
 * frame with a part "hand X Y Z" moves it, a frame without one loses it.
 */
public class HandsGenerator extends Generator {
    private final Observable<ActiveHandEventArgs> create = new Observable<>();
    private final Observable<ActiveHandEventArgs> update = new Observable<>();
    private final Observable<InactiveHandEventArgs> destroy = new Observable<>();
    private volatile Point3D start;
    private boolean active;
    private int id;

    private HandsGenerator(Context context) {
        super(context, 0);
    }

    public static HandsGenerator create(Context context) {
        return new HandsGenerator(context);
    }

    /** The run gives the hand's points as they are; there is no noise to smooth. */
    public void SetSmoothing(float factor) { }
    public void StartTracking(Point3D position) { start = position; }
    public IObservable<ActiveHandEventArgs> getHandCreateEvent() { return create; }
    public IObservable<ActiveHandEventArgs> getHandUpdateEvent() { return update; }
    public IObservable<InactiveHandEventArgs> getHandDestroyEvent() { return destroy; }

    void onFrame(Map<String, Point3D> parts) {
        Point3D begin = start;
        start = null;
        Point3D hand = parts.get("hand");
        if (begin != null) {
            if (active) destroy.notify(new InactiveHandEventArgs(id));
            active = true;
            create.notify(new ActiveHandEventArgs(++id, begin));
        } else if (active && hand != null) {
            update.notify(new ActiveHandEventArgs(id, hand));
        } else if (active) {
            active = false;
            destroy.notify(new InactiveHandEventArgs(id));
        }
    }
}
