// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.convert;

import com.google.gson.TypeAdapter;
import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.retrofit2.Converter;
import com.sankuai.ng.retrofit2.ResponseBody;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads a JSON response body (UTF-8) with Gson's adapter for the wanted type. */
public final class ErpGsonResponseBodyConverter<T> extends AbstractErpConverter implements Converter<ResponseBody, T> {
    private final TypeAdapter<T> adapter;

    public ErpGsonResponseBodyConverter(TypeAdapter<T> adapter, boolean needLog) {
        super(needLog);
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(value.source(), StandardCharsets.UTF_8)) {
            T data = adapter.fromJson(reader);
            if (isEnableLog()) {
                HttpLogPrinter.addLog("responseData : ", data);
            }
            return data;
        } finally {
            HttpLogPrinter.saveLog();
            value.close();
        }
    }
}
