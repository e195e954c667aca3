// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Adapts a Call into the service method's return type. */
public interface CallAdapter<R, T> {
    Type responseType();

    T adapt(Call<R> call);

    abstract class Factory {
        public abstract CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit);

        /**
         * The type argument is returned as it is, so a wildcard such as ? extends Foo stays a
         * WildcardType; Retrofit returns the wildcard's upper bound instead.
         */
        protected static Type getParameterUpperBound(int index, ParameterizedType type) {
            return type.getActualTypeArguments()[index];
        }

        /**
         * Only a Class or a ParameterizedType works here: a wildcard, a type variable or a generic
         * array type fails the cast with ClassCastException, whereas Retrofit resolves each of
         * these to a raw class.
         */
        protected static Class<?> getRawType(Type type) {
            return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        }
    }
}
