package reactive.observable;

import app.filter.ObserverSink;

import hooks.RxHooks;

import io.reactivex.Observable;

import operators.SourceSubscriber;

/**
 * Subclasses implement subscribeActual against an ObserverSink; toLifted exposes them through
 * SourceSubscriber and RxHooks.wrap.
 */
public abstract class LiftedObservable<T> extends Observable<T> {

    public abstract void subscribeActual(ObserverSink<? super T> observerSink);

    public Observable<T> toLifted() {
        return RxHooks.wrap(new SourceSubscriber(this));
    }
}
