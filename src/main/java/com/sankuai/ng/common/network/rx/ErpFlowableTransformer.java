/*
 * Turns a Flowable of ApiResponse items into a Flowable of their payloads. Each response goes
 * through flatMap into handleResponse. A null response, or one whose isSuccessful() is false,
 * becomes an error; a successful one becomes a one-item Flowable of getData(). Every error,
 * whether it comes from upstream or from that check, is passed through
 * ExceptionHandleUtils.transformerException and tagged with the extra map before it is emitted
 * again. The handleResult variants add subscribeOn(Schedulers.io()), while the WithoutScheduler
 * variants leave threading to the caller.
 */
package com.sankuai.ng.common.network.rx;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.network.ApiResponse;
import com.sankuai.ng.common.network.exception.ApiException;
import com.sankuai.ng.common.network.exception.ExceptionCenter;
import com.sankuai.ng.common.network.exception.NullResponseException;

import java.util.Map;

import lombok.SneakyThrows;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.FlowableTransformer;

/**
 * Description: 请求成功 ，解包 ApiResponse 中数据
 */

public final class ErpFlowableTransformer {
    private ErpFlowableTransformer() {
        throw new UnsupportedOperationException();
    }

    private static final String TAG = "ErpFlowableTransformer";


    /**
     * Wraps one value in a Flowable that emits it once and then completes.
     * BackpressureStrategy.DROP discards the value if the downstream has not requested anything
     * yet.
     */
    private static <T> Flowable createData(final T t) {
        return Flowable.create(new FlowableOnSubscribe() {
                              @Override
                              public void subscribe(FlowableEmitter e) {
                                  try {
                                      e.onNext(t);
                                  } catch (Exception exception) {
                                      e.onError(exception);
                                  }
                                  e.onComplete();
                              }
                          },
                BackpressureStrategy.DROP);
    }

    @SneakyThrows
    private static <T> void handleBusinessException(ApiResponse<T> response, Map<String, Object> extra) {
        if (response == null) {
            throw new NullResponseException("ApiResponse is null");
        } else if (!response.isSuccessful()) {
            LogHelper.e(TAG,response.getErrorCode() + " " + response.getErrorMsg());
            ApiException e = ApiException.builder(response);
            e.addExtra(extra);
            ExceptionCenter.handleException(e);
            throw e;
        }
    }

    /**
     * Validation runs first, so getData() is read only from a response that is non-null and
     * successful.
     */
    private static <T> Publisher handleResponse(ApiResponse<T> tApiResponse, Map<String, Object> extra) {
        handleBusinessException(tApiResponse, extra);
        return createData(tApiResponse.getData());
    }

    /**
     * 处理返回结果，切换订阅线程
     */
    public static <T> FlowableTransformer handleResult() {
        return handleResultWithExtra(null);
    }

    /**
     * 处理返回结果，切换订阅线程
     * extra: 错误上报 的扩展字段
     */
    public static <T> FlowableTransformer handleResultWithExtra(final Map<String, Object> extra) {
        // Same pipeline as handleResultWithExtraWithoutScheduler except for the trailing
        // r(Schedulers.io()) call.
        return new FlowableTransformer() {
            @Override
            public Publisher apply(Flowable upstream) {
                return upstream.flatMap(new Function() {
                    @Override
                    public Object apply(Object value) {
                        // Bridge for the raw Function interface. It casts each item to ApiResponse
                        // and calls the typed overload; an item of any other type throws a
                        // ClassCastException, which flatMap turns into an error.
                        return apply((ApiResponse) value);
                    }

                    public Publisher apply(ApiResponse<T> response) {
                        return handleResponse(response, extra);
                    }
                }).onErrorResumeNext(new Function() {
                    @Override
                    public Object apply(Object value) {
                        return apply((Throwable) value);
                    }

                    public Publisher apply(Throwable throwable) {
                        // Upstream failures and the exception thrown by handleBusinessException
                        // both arrive here. Each error is therefore re-emitted as the ApiException
                        // returned by transformerException, with extra added.
                        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
                        apiException.addExtra(extra);
                        return Flowable.error(apiException);
                    }
                }).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * 处理返回结果，线程不切换
     * extra: 错误上报 的扩展字段
     */
    public static <T> FlowableTransformer handleResultWithExtraWithoutScheduler(final Map<String, Object> extra) {
        // Builds the same unwrapping pipeline but applies no scheduler, so subscription happens on
        // whatever thread the caller subscribes from.
        return new FlowableTransformer() {
            @Override
            public Publisher apply(Flowable upstream) {
                return upstream.flatMap(new Function() {
                    @Override
                    public Object apply(Object value) {
                        return apply((ApiResponse) value);
                    }

                    public Publisher apply(ApiResponse<T> response) {
                        return handleResponse(response, extra);
                    }
                }).onErrorResumeNext(new Function() {
                    @Override
                    public Object apply(Object value) {
                        return apply((Throwable) value);
                    }

                    public Publisher apply(Throwable throwable) {
                        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
                        apiException.addExtra(extra);
                        return Flowable.error(apiException);
                    }
                });
            }
        };
    }

    /**
     * 处理返回结果，线程不切换
     */
    public static <T> FlowableTransformer handleResultWithoutScheduler() {
        return handleResultWithExtraWithoutScheduler(null);
    }


}
