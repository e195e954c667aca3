/*
 * Maps any Throwable from a network call onto an ApiException with an error type, so callers
 * handle one exception type. The checks run in order: null, an existing ApiException, an HTTP
 * status error, a socket or DNS failure either directly or as the immediate cause, and otherwise a
 * business error.
 */
package com.sankuai.ng.common.network.rx;

import com.sankuai.ng.common.network.exception.ApiException;
import com.sankuai.ng.common.network.exception.ErrorType;
import com.sankuai.ng.retrofit2.exception.HttpException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ExceptionHandleUtils {
    private ExceptionHandleUtils() {
    }

    /**
     * 异常预处理方法
     */
    public static ApiException transformerException(Throwable throwable) {
        // A null input still yields a non-null default ApiException, so callers need no null check
        // on the result.
        if (throwable == null) {
            return new ApiException();
        }

        if (throwable instanceof ApiException) {
            return (ApiException) throwable;
        }

        // Only the status code is kept: a 404 response gives a NETWORK error with code 404, and
        // the HttpException itself is not handed to the builder.
        if (throwable instanceof HttpException) {
            return ApiException.builder()
                    .errorType(ErrorType.NETWORK)
                    .errorCode(((HttpException) throwable).code());
        }

        if (throwable instanceof SocketTimeoutException ||
                throwable instanceof SocketException ||
                throwable instanceof UnknownHostException) {
            // The next check looks only at the immediate cause, so a socket error wrapped two
            // levels deep falls through to BUSINESS.
            return ApiException.builder(throwable).errorType(ErrorType.NETWORK);
        }

        // 被包装的异常,原始原因可能在其cause上
        if (throwable.getCause() != null && (throwable.getCause() instanceof SocketTimeoutException ||
                throwable.getCause() instanceof SocketException ||
                throwable.getCause() instanceof UnknownHostException)) {
            return ApiException.builder(throwable).errorType(ErrorType.NETWORK);
        }

        //默认的未知异常
        return ApiException.builder(throwable).errorType(ErrorType.BUSINESS);
    }
}
