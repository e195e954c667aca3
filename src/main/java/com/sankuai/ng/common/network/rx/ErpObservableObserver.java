/*
 * Base Observer that sends every onError through ExceptionHandleUtils.transformerException and
 * hands the resulting ApiException to the subclass. onSubscribe, onNext and onError(ApiException)
 * stay abstract, and onComplete does nothing.
 */
package com.sankuai.ng.common.network.rx;

import io.reactivex.disposables.Disposable;

import com.sankuai.ng.common.network.exception.ApiException;

import io.reactivex.Observer;

/**
 * Description: 异常转换为 ApiException 后回调 onError
 */

public abstract class ErpObservableObserver<T> implements Observer {
    @Override
    public abstract void onSubscribe(Disposable d);

    @Override
    public abstract void onNext(Object t);

    @Override
    public void onError(Throwable e) {
        ApiException apiException = ExceptionHandleUtils.transformerException(e);
        onError(apiException);
    }

    public abstract void onError(ApiException e);

    @Override
    public void onComplete() {

    }

}
