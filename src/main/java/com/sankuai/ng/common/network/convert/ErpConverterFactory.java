/*
 * Retrofit converter factory that chooses, for each service method, between Thrift and Gson JSON
 * converters for request and response bodies. The choice rests on the declared body type, where
 * Thrift TBase classes are detected, and on the RequestFormat, ResponseFormat and NoLog
 * annotations. Each chosen converter is told whether to log its data. create() with no arguments
 * uses a plain Gson instance.
 */
package com.sankuai.ng.common.network.convert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.retrofit2.Converter;
import com.sankuai.ng.retrofit2.RequestBody;
import com.sankuai.ng.retrofit2.ResponseBody;
import com.sankuai.ng.retrofit2.Retrofit;
import com.sankuai.ng.retrofit2.http.AsyncLog;
import com.sankuai.ng.retrofit2.http.NoLog;
import com.sankuai.ng.retrofit2.http.RequestFormat;
import com.sankuai.ng.retrofit2.http.ResponseFormat;
import com.sankuai.sjst.local.server.http.response.thrift.RestThriftResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.thrift.TBase;

public final class ErpConverterFactory extends Converter.Factory {

    public static ErpConverterFactory create() {
        return create(new Gson());
    }

    public static ErpConverterFactory create(Gson gson) {
        return new ErpConverterFactory(gson);
    }

    private final Gson gson;

    private ErpConverterFactory(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        RequestFormat format = null;
        NoLog noLog = null;
        AsyncLog asyncLog = null;
        // If an annotation kind appears more than once, the last one seen wins.
        for (Annotation annotation : methodAnnotations) {
            if (annotation instanceof RequestFormat) {
                format = (RequestFormat) annotation;
            }
            if (annotation instanceof NoLog) {
                noLog = (NoLog) annotation;
            }
            if (annotation instanceof AsyncLog) {
                asyncLog = (AsyncLog) annotation;
            }
        }
        boolean needLogRequest = true;
        // NoLog with "all" or "request", in any case, hides request data; "response" leaves
        // request logging on.
        if (noLog != null && ("all".equalsIgnoreCase(noLog.value()) || "request".equalsIgnoreCase(noLog.value()))) {
            needLogRequest = false;
        }

        // Sets a static flag on HttpLogPrinter when the converter is created, not for each call,
        // so the flag reflects the most recently resolved request method.
        if (asyncLog != null) {
            HttpLogPrinter.setAsyncLog(true);
        } else {
            HttpLogPrinter.setAsyncLog(false);
        }

        // A RequestFormat of "thrift" forces the Thrift converter even for non-TBase bodies;
        // without it, only TBase classes get the Thrift converter.
        if ((type instanceof Class && TBase.class.isAssignableFrom(((Class) type))) ||
                (format != null && "thrift".equalsIgnoreCase(format.value()))) {
            return new ErpThriftRequestBodyConverter<>(needLogRequest);
        } else {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new ErpGsonRequestBodyConverter(gson, adapter, needLogRequest);
        }
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {

        ResponseFormat format = null;
        NoLog noLog = null;
        for (Annotation annotation : annotations) {
            if (annotation instanceof ResponseFormat) {
                format = (ResponseFormat) annotation;
            }
            if (annotation instanceof NoLog) {
                noLog = (NoLog) annotation;
            }
        }
        boolean needLogResponse = true;
        if (noLog != null && ("all".equalsIgnoreCase(noLog.value()) || "response".equalsIgnoreCase(noLog.value()))) {
            needLogResponse = false;
        }

        return getConverter(format, type, needLogResponse);
    }

    /**
     * Checks run in this order: a "json" ResponseFormat forces Gson even for Thrift types, then a
     * plain TBase class, then a parameterized type. Anything left over goes to Gson.
     */
    private Converter<ResponseBody, ?> getConverter(ResponseFormat format, Type type, boolean needLog) {
        if (format != null && "json".equalsIgnoreCase(format.value())) {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new ErpGsonResponseBodyConverter<>(adapter, needLog);
        } else if ((type instanceof Class) && TBase.class.isAssignableFrom(((Class) type))) {
            return new ErpThriftResponseBodyConverter(((Class) type), needLog);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            Class<?> rawType = (Class) parameterizedType.getRawType();
            //RestThriftResponse 反序列化，兼容 thrift-http 返回类型
            if (rawType.isAssignableFrom(RestThriftResponse.class)) {
                return new ErpThriftResponseBodyConverter(((Class) actualTypeArguments[0]), needLog);
            } else if (actualTypeArguments[0] instanceof Class && TBase.class.isAssignableFrom((Class) actualTypeArguments[0])) {
                return new ErpThriftApiResponseBodyConverter(((Class) actualTypeArguments[0]), needLog);
            }
        }
        // Also reached by parameterized types that matched neither Thrift branch.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new ErpGsonResponseBodyConverter<>(adapter, needLog);
    }

}
