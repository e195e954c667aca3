/*
 * Declares one method that hands out a raw RxJava Observable stream.
 */
package app.hardware.source;

import io.reactivex.Observable;

public interface ObservableProvider {
    Observable observe();
}
