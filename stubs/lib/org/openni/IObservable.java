// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** An event that observers are added to. */
public interface IObservable<T> {
    void addObserver(IObserver<T> observer);
}
