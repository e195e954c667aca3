/*
 * Serializes a Thrift struct request body with the compact protocol and starts the request's HTTP
 * log, as the Gson request converter does for JSON bodies.
 */
package com.sankuai.ng.common.network.convert;

import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.retrofit2.Converter;
import okhttp3.MediaType;
import com.sankuai.ng.retrofit2.RequestBody;
import com.sankuai.ng.retrofit2.RequestBodyBuilder;

import java.io.IOException;
import java.util.Arrays;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * Thrift 请求体转换器
 *
 */
public final class ErpThriftRequestBodyConverter<T extends TBase> extends AbstractErpConverter implements Converter<T, RequestBody> {
    /**
     * Thrift 请求的 MediaType
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/x-thrift;charset=utf-8");
    /**
     * 每个线程持有一个 TSerializer
     */
    private static ThreadLocal<TSerializer> serializerProvider = new ThreadLocal<TSerializer>() {
        // The TSerializer constructor can throw TException, so the error is wrapped as unchecked.
        // That wrapped error escapes convert, because its catch handles only TException.
        @Override
        protected TSerializer initialValue() {
            try {
                // Each thread reuses its own serializer for every request, since a TSerializer
                // keeps an internal output buffer between calls.
                return new TSerializer(new TCompactProtocol.Factory());
            } catch (TException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * 构造器，用于Thrift协议的序列化
     * @param needLog 是否打印请求数据日志
     */
    public ErpThriftRequestBodyConverter(boolean needLog) {
        super(needLog);
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        try {
            // reset begins a new log before this request's entries are added.
            HttpLogPrinter.reset();
            HttpLogPrinter.addLog("currentThread : ", Thread.currentThread().getName());
            if (this.isEnableLog()) {
                HttpLogPrinter.addLog("requestData : ", value.toString());
            }
            final long startTime = System.currentTimeMillis();
            byte[] send = serializerProvider.get().serialize(value);
            HttpLogPrinter.addLog("requestConvertCostTime : ", System.currentTimeMillis() - startTime, "ms");
            // Byte dumps are added only in debug mode with logging enabled, because
            // Arrays.toString of a serialized struct can be long.
            if (this.isEnableLog() && HttpLogPrinter.isDebug()) {
                HttpLogPrinter.addLog("requestByteString : ", Arrays.toString(send));
            }
            return RequestBodyBuilder.build(send, MEDIA_TYPE.toString());
        } catch (TException e) {
            // A serialization failure is logged, and an empty Thrift body is sent instead of
            // failing the call.
            HttpLogPrinter.addLog("ErpThriftRequestBodyConverter::convert error", StringUtils.getStackTraceString(e));
            return RequestBodyBuilder.build("".getBytes(), MEDIA_TYPE.toString());
        }
    }

}
