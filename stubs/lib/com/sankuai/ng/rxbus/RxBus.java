// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.rxbus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Process-wide event bus over an RxJava 2 PublishSubject: post hands an event to current subscribers of its type. */
public final class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(IRxEvent event) {
        subject.onNext(event);
    }

    public <T extends IRxEvent> Observable<T> toObservable(Class<T> type) {
        return subject.ofType(type);
    }
}
