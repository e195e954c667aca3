// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Recognizes the gestures added: a frame part "NAME X Y Z" is gesture NAME ending at that point. */
public class GestureGenerator extends Generator {
    private final Set<String> gestures = new CopyOnWriteArraySet<>();
    private final Observable<GestureRecognizedEventArgs> recognized = new Observable<>();

    private GestureGenerator(Context context) {
        super(context, 0);
    }

    public static GestureGenerator create(Context context) {
        return new GestureGenerator(context);
    }

    public void addGesture(String gesture) { gestures.add(gesture); }
    public IObservable<GestureRecognizedEventArgs> getGestureRecognizedEvent() { return recognized; }

    void onFrame(Map<String, Point3D> parts) {
        for (Map.Entry<String, Point3D> e : parts.entrySet()) {
            if (gestures.contains(e.getKey())) recognized.notify(new GestureRecognizedEventArgs(e.getKey(), e.getValue()));
        }
    }
}
