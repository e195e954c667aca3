// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import com.sankuai.ng.retrofit2.http.FieldMap;
import com.sankuai.ng.retrofit2.http.FormUrlEncoded;
import com.sankuai.ng.retrofit2.http.GET;
import com.sankuai.ng.retrofit2.http.POST;
import com.sankuai.ng.retrofit2.raw.RawCall;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.FormBody;
import okio.Buffer;

/**
 * Turns an interface of @GET/@POST methods into calls: the request goes through the interceptors
 * in the order added, then to the call factory; a 2xx body goes through the first converter that
 * takes its type, and the call through the first call adapter that takes the return type (a plain
 * Call is returned as is).
 */
public final class Retrofit {
    private final RawCall.Factory callFactory;
    private final String baseUrl;
    private final List<Converter.Factory> converterFactories;
    private final List<CallAdapter.Factory> adapterFactories;
    private final List<Interceptor> interceptors;

    private Retrofit(Builder b) {
        callFactory = b.callFactory;
        baseUrl = b.baseUrl;
        converterFactories = new ArrayList<>(b.converterFactories);
        adapterFactories = new ArrayList<>(b.adapterFactories);
        interceptors = new ArrayList<>(b.interceptors);
    }

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            return adapt(method, args);
        });
    }

    private Object adapt(Method method, Object[] args) throws IOException {
        Request request = buildRequest(method, args);
        Type returnType = method.getGenericReturnType();
        Annotation[] annotations = method.getAnnotations();
        Class<?> raw = CallAdapter.Factory.getRawType(returnType);
        if (raw == Call.class) {
            Type bodyType = ((ParameterizedType) returnType).getActualTypeArguments()[0];
            return new ServiceCall<>(request, responseConverter(bodyType, annotations));
        }
        for (CallAdapter.Factory f : adapterFactories) {
            CallAdapter<Object, Object> adapter = (CallAdapter<Object, Object>) f.get(returnType, annotations, this);
            if (adapter != null) {
                return adapter.adapt(new ServiceCall<>(request, responseConverter(adapter.responseType(), annotations)));
            }
        }
        throw new IllegalArgumentException("no call adapter for " + returnType + " of " + method);
    }

    private Converter<ResponseBody, Object> responseConverter(Type type, Annotation[] annotations) {
        for (Converter.Factory f : converterFactories) {
            Converter<ResponseBody, ?> c = f.responseBodyConverter(type, annotations, this);
            if (c != null) {
                return (Converter<ResponseBody, Object>) c;
            }
        }
        throw new IllegalArgumentException("no converter for " + type);
    }

    private Request buildRequest(Method method, Object[] args) throws IOException {
        String httpMethod;
        String path;
        if (method.isAnnotationPresent(GET.class)) {
            httpMethod = "GET";
            path = method.getAnnotation(GET.class).value();
        } else if (method.isAnnotationPresent(POST.class)) {
            httpMethod = "POST";
            path = method.getAnnotation(POST.class).value();
        } else {
            throw new IllegalArgumentException("HTTP method annotation is required on " + method);
        }
        // Only @FieldMap parameters of a @FormUrlEncoded method reach the request in this stub;
        // Retrofit also applies @Field, @Query, @Path, @Header and @Body parameters, which are
        // ignored here.
        RequestBody body = null;
        if (method.isAnnotationPresent(FormUrlEncoded.class)) {
            FormBody.Builder form = new FormBody.Builder();
            Annotation[][] params = method.getParameterAnnotations();
            for (int i = 0; i < params.length; i++) {
                for (Annotation a : params[i]) {
                    if (a instanceof FieldMap && args[i] != null) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) args[i]).entrySet()) {
                            // A null field map or a null value in it is skipped silently here,
                            // whereas Retrofit throws IllegalArgumentException for either.
                            if (e.getValue() != null) {
                                form.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                            }
                        }
                    }
                }
            }
            Buffer buffer = new Buffer();
            FormBody formBody = form.build();
            formBody.writeTo(buffer);
            body = RequestBodyBuilder.build(buffer.readByteArray(), String.valueOf(formBody.contentType()));
        }
        String url = baseUrl.endsWith("/") && path.startsWith("/") ? baseUrl + path.substring(1) : baseUrl + path;
        return new Request(url, httpMethod, -1, -1, -1, null, body, false, false, new CacheOrigin.Builder().build());
    }

    /** A call through the interceptor chain to the call factory. */
    private final class ServiceCall<T> implements Call<T> {
        private final Request request;
        private final Converter<ResponseBody, T> converter;
        private volatile RawCall rawCall;
        private volatile boolean canceled;

        ServiceCall(Request request, Converter<ResponseBody, T> converter) {
            this.request = request;
            this.converter = converter;
        }

        @Override
        public Response<T> execute() throws IOException {
            // Nothing stops a second execute in this stub: each call runs the interceptors and a
            // fresh raw call again, whereas Retrofit throws IllegalStateException for a call that
            // was already executed.
            RawResponse raw = proceed(0, request);
            T body = null;
            if (raw.code() >= 200 && raw.code() < 300 && raw.body() != null) {
                body = converter.convert(raw.body());
            }
            return new Response<>(raw, body);
        }

        private RawResponse proceed(final int index, Request req) throws IOException {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new Interceptor.Chain() {
                    @Override
                    public Request request() {
                        return req;
                    }

                    @Override
                    public RawResponse proceed(Request next) throws IOException {
                        return ServiceCall.this.proceed(index + 1, next);
                    }
                });
            }
            if (canceled) {
                throw new IOException("Canceled");
            }
            rawCall = callFactory.get(req);
            return rawCall.execute();
        }

        @Override
        public void cancel() {
            canceled = true;
            RawCall c = rawCall;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Call<T> clone() {
            return new ServiceCall<>(request, converter);
        }
    }

    public static final class Builder {
        private RawCall.Factory callFactory;
        private String baseUrl;
        private final List<Converter.Factory> converterFactories = new ArrayList<>();
        private final List<CallAdapter.Factory> adapterFactories = new ArrayList<>();
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder callFactory(RawCall.Factory factory) {
            callFactory = factory;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            converterFactories.add(factory);
            return this;
        }

        public Builder addCallAdapterFactory(CallAdapter.Factory factory) {
            adapterFactories.add(factory);
            return this;
        }

        /** Calls here run on the subscribing thread; the executor is kept for the callers' form. */
        public Builder httpExecutor(Executor executor) {
            return this;
        }

        public Builder baseUrl(String url) {
            baseUrl = url;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder addInterceptors(List<Interceptor> list) {
            interceptors.addAll(list);
            return this;
        }

        public Retrofit build() {
            if (callFactory == null || baseUrl == null) {
                throw new IllegalStateException("callFactory and baseUrl are required");
            }
            return new Retrofit(this);
        }
    }
}
