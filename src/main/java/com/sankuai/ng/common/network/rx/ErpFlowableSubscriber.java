/*
 * Base Flowable subscriber whose onError(Throwable) converts the error with
 * ExceptionHandleUtils.transformerException and forwards it to onError(ApiException). Subclasses
 * supply onSubscribe, onNext and the ApiException handler, and completion does nothing by default.
 */
package com.sankuai.ng.common.network.rx;

import com.sankuai.ng.common.network.exception.ApiException;

import org.reactivestreams.Subscription;

import io.reactivex.FlowableSubscriber;

/**
 * Description: 异常转换为 ApiException 后回调 onError
 */

public abstract class ErpFlowableSubscriber<T> implements FlowableSubscriber {


    @Override
    public abstract void onSubscribe(Subscription s);

    @Override
    public abstract void onNext(Object t);

    @Override
    public void onError(Throwable t) {
        ApiException apiException = ExceptionHandleUtils.transformerException(t);
        // The ApiException overload is chosen here because of the argument's static type.
        onError(apiException);
    }

    public abstract void onError(ApiException apiException);


    @Override
    public void onComplete() {

    }


}
