package com.sankuai.ng.common.network.rx;

import A3.b_2;

import com.sankuai.ng.common.network.exception.ApiException;

import x3.u_2;

/**
 * Description: 异常转换为 ApiException 后回调 onError
 */

public abstract class ErpObservableObserver<T> implements u_2 {
    /**
     * Subclasses receive errors only through onError(ApiException).
     */
    @Override
    public abstract void onSubscribe(b_2 d);

    @Override
    public abstract void onNext(Object t);

    /**
     * Converts any Throwable to ApiException before calling the overload below.
     */
    @Override
    public void onError(Throwable e) {
        ApiException apiException = ExceptionHandleUtils.transformerException(e);
        onError(apiException);
    }

    public abstract void onError(ApiException e);

    /**
     * No-op by default. Override to act on completion.
     */
    @Override
    public void onComplete() {

    }

}
