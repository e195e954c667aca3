package reactive.observable;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.internal.operators.observable.ObservableFromUnsafeSource;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Subclasses implement subscribeActual against an Observer; toLifted exposes them through
 * ObservableFromUnsafeSource and RxJavaPlugins.onAssembly.
 */
public abstract class LiftedObservable<T> extends Observable<T> {

    public abstract void subscribeActual(Observer<? super T> observerSink);

    public Observable<T> toLifted() {
        return RxJavaPlugins.onAssembly(new ObservableFromUnsafeSource<T>(this));
    }
}
