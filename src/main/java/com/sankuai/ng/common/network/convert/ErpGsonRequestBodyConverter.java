/*
 * Serializes a request body to JSON with the method's Gson adapter and starts the request's HTTP
 * log, recording the thread name, the body text when logging is enabled, and the conversion time.
 */
package com.sankuai.ng.common.network.convert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.retrofit2.Converter;
import com.sankuai.ng.retrofit2.RequestBody;
import com.sankuai.ng.retrofit2.RequestBodyBuilder;

import okio.Buffer;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public final class ErpGsonRequestBodyConverter<T> extends AbstractErpConverter implements Converter<T, RequestBody> {
    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter adapter;

    public ErpGsonRequestBodyConverter(Gson gson, TypeAdapter adapter, boolean needLog) {
        super(needLog);
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        final long startTime = System.currentTimeMillis();
        Buffer buffer = new Buffer();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        // Closing the JsonWriter in finally flushes the UTF-8 writer into the buffer; without it,
        // readUtf8 could miss characters still held in the writer.
        try {
            adapter.write(jsonWriter, value);
        } finally {
            jsonWriter.close();
        }

        String request = buffer.readUtf8();
        // reset starts a fresh log for this request; response converters such as
        // ErpThriftApiResponseBodyConverter later call saveLog on what was gathered.
        HttpLogPrinter.reset();
        HttpLogPrinter.addLog("currentThread : ", Thread.currentThread().getName());
        if (this.isEnableLog()) {
            HttpLogPrinter.addLog("requestData : ", request);
        }
        HttpLogPrinter.addLog("requestConvertCostTime : ", System.currentTimeMillis() - startTime, "ms");
        // The JSON is encoded back to UTF-8 bytes, matching the charset named in the content type.
        return RequestBodyBuilder.build(request.getBytes(UTF_8), CONTENT_TYPE);
    }

}
