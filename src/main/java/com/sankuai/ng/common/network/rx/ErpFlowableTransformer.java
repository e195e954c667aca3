package com.sankuai.ng.common.network.rx;

import C3.n_2;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.network.ApiResponse;
import com.sankuai.ng.common.network.exception.ApiException;
import com.sankuai.ng.common.network.exception.ExceptionCenter;
import com.sankuai.ng.common.network.exception.NullResponseException;

import java.util.Map;

import lombok.SneakyThrows;

import x3.a_2;
import x3.f_2;
import x3.g_2;
import x3.h_2;
import x3.j_2;

/**
 * Description: 请求成功 ，解包 ApiResponse 中数据
 */

public final class ErpFlowableTransformer {
    private ErpFlowableTransformer() {
        // Static helpers only. Creating an instance, even by reflection, fails.
        throw new UnsupportedOperationException();
    }

    private static final String TAG = "ErpFlowableTransformer";


    /**
     * Emits t once, then completes.
     */
    private static <T> f_2 createData(final T t) {
        return f_2.c(new h_2() {
                              @Override
                              public void subscribe(g_2 e) {
                                  try {
                                      e.onNext(t);
                                  } catch (Exception exception) {
                                      // onComplete below still runs after this onError.
                                      e.onError(exception);
                                  }
                                  e.onComplete();
                              }
                          },
                a_2.DROP);
    }

    /**
     * SneakyThrows lets the exceptions thrown here pass without a throws clause.
     */
    @SneakyThrows
    private static <T> void handleBusinessException(ApiResponse<T> response, Map<String, Object> extra) {
        // A null response fails before any field is read.
        if (response == null) {
            throw new NullResponseException("ApiResponse is null");
        } else if (!response.isSuccessful()) {
            LogHelper.e(TAG,response.getErrorCode() + " " + response.getErrorMsg());
            // extra is attached before ExceptionCenter sees the exception, so its report carries
            // it. The same exception is then thrown and reaches the error handler below.
            ApiException e = ApiException.builder(response);
            e.addExtra(extra);
            ExceptionCenter.handleException(e);
            throw e;
        }
    }

    private static <T> e5.a_2 handleResponse(ApiResponse<T> tApiResponse, Map<String, Object> extra) {
        handleBusinessException(tApiResponse, extra);
        // Reached only for a non-null, successful response.
        return createData(tApiResponse.getData());
    }

    /**
     * 处理返回结果，切换订阅线程
     */
    public static <T> j_2 handleResult() {
        // No extra fields for error reports.
        return handleResultWithExtra(null);
    }

    /**
     * 处理返回结果，切换订阅线程
     * extra: 错误上报 的扩展字段
     */
    public static <T> j_2 handleResultWithExtra(final Map<String, Object> extra) {
        // Same pipeline as handleResultWithExtraWithoutScheduler except for the trailing
        // r(U3.a_2.b()) call.
        return new j_2() {
            @Override
            public e5.a_2 apply(f_2 upstream) {
                // Upstream items must be ApiResponse. Each successful one is replaced by its data.
                return upstream.g(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((ApiResponse) value);
                    }

                    public e5.a_2 apply(ApiResponse<T> response) {
                        return handleResponse(response, extra);
                    }
                }).o(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((Throwable) value);
                    }

                    public e5.a_2 apply(Throwable throwable) {
                        // Any error, business or not, ends here. It is converted to ApiException,
                        // given extra and re-emitted. Only business failures went through
                        // ExceptionCenter.
                        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
                        apiException.addExtra(extra);
                        return f_2.e(apiException);
                    }
                }).r(U3.a_2.b());
            }
        };
    }

    /**
     * 处理返回结果，线程不切换
     * extra: 错误上报 的扩展字段
     */
    public static <T> j_2 handleResultWithExtraWithoutScheduler(final Map<String, Object> extra) {
        return new j_2() {
            @Override
            public e5.a_2 apply(f_2 upstream) {
                return upstream.g(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((ApiResponse) value);
                    }

                    public e5.a_2 apply(ApiResponse<T> response) {
                        return handleResponse(response, extra);
                    }
                }).o(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((Throwable) value);
                    }

                    public e5.a_2 apply(Throwable throwable) {
                        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
                        apiException.addExtra(extra);
                        return f_2.e(apiException);
                    }
                });
            }
        };
    }

    /**
     * 处理返回结果，线程不切换
     */
    public static <T> j_2 handleResultWithoutScheduler() {
        return handleResultWithExtraWithoutScheduler(null);
    }


}
