// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An event: its observers are called, in the order added, on the thread that waits for data. */
public class Observable<T> implements IObservable<T> {
    private final List<IObserver<T>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(IObserver<T> observer) {
        observers.add(observer);
    }

    void notify(T args) {
        for (IObserver<T> o : observers) o.update(this, args);
    }
}
