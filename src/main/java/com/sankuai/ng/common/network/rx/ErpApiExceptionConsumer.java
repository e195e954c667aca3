/*
 * Error consumer for Rx subscriptions. It converts any Throwable with
 * ExceptionHandleUtils.transformerException and passes the resulting ApiException to the
 * subclass's onError.
 */
package com.sankuai.ng.common.network.rx;

import io.reactivex.functions.Consumer;

import com.sankuai.ng.common.network.exception.ApiException;

/**
 * Description: 订阅异常处理，异常转换为 ApiException 后回调 onError
 */

public abstract class ErpApiExceptionConsumer implements Consumer {
    @Override
    public void accept(Object value) {
        // Bridge for the raw Consumer interface. An item that is not a Throwable fails here with a
        // ClassCastException.
        accept((Throwable) value);
    }

    public void accept(Throwable throwable) {
        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
        onError(apiException);
    }

    public abstract void onError(ApiException throwable);
}
