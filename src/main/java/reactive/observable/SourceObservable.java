/*
 * Base Observable that keeps an untyped source object, readable by classes in this package.
 */
package reactive.observable;

import io.reactivex.Observable;

public abstract class SourceObservable<T> extends Observable<T> {
    final Object source;

    protected SourceObservable(Object source2) {
        this.source = source2;
    }
}
