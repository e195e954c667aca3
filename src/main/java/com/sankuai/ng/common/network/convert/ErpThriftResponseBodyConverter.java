/*
 * Decodes an HTTP response body into a Thrift RestThriftResponse. It copies the raw body into an
 * in-memory buffer, gunzips it, and checks the declared Content-Length against the raw byte count.
 * It then hands the decompressed bytes to LSThriftUtil for deserialization. A length mismatch, or
 * a body that is not valid gzip, surfaces as an IOException, while any failure inside
 * deserialization is logged and turned into a null result. The enableLog flag inherited from
 * AbstractErpConverter gates the payload logs.
 */
package com.sankuai.ng.common.network.convert;

import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.retrofit2.Converter;
import com.sankuai.ng.retrofit2.ResponseBody;
import com.sankuai.sjst.local.server.http.response.thrift.RestThriftResponse;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

import java.io.IOException;
import java.util.Arrays;

import org.apache.thrift.TBase;

/**
 * 将响应体字节反序列化为Thrift响应
 *
 */
public final class ErpThriftResponseBodyConverter<T extends TBase> extends AbstractErpConverter
        implements Converter<ResponseBody, RestThriftResponse<T>> {
    private Class<T> tClass;

    public ErpThriftResponseBodyConverter(Class<T> tClass, boolean enableLog) {
        super(enableLog);
        this.tClass = tClass;
    }

    @Override
    public RestThriftResponse<T> convert(final ResponseBody value) throws IOException {
        RestThriftResponse<T> responseData = null;

        // Content-Length counts the compressed bytes, so they are read first and counted.
        Buffer compressed = new Buffer();
        compressed.writeAll(Okio.source(value.source()));
        long compressedLength = compressed.size();
        // Decompression happens eagerly here, so a body that is not gzip throws from readByteArray
        // before the length check below runs.
        BufferedSource source = Okio.buffer(new GzipSource(compressed));
        byte[] bytes = source.readByteArray();

        // A known Content-Length (anything but -1) that differs from the compressed bytes read
        // throws here, before the try block, so the caller gets an IOException rather than null.
        if (value.contentLength() != -1L && value.contentLength() != compressedLength) {
            throw new IOException(
                    "Content-Length (" + value.contentLength() + ") and stream length (" + compressedLength + ") disagree");
        }

        try {
            // The raw byte dump needs both this converter's flag and the global debug mode; the
            // timing line below is logged regardless of either.
            if (isEnableLog() && HttpLogPrinter.isDebug()) {
                HttpLogPrinter.addLog("responseByteString : ", Arrays.toString(bytes));
            }
            long convertBegin = System.currentTimeMillis();
            responseData = LSThriftUtil.deserialize(bytes, tClass);
            HttpLogPrinter.addLog("responseConvertCostTime : ", (System.currentTimeMillis() - convertBegin), "ms");
            if (isEnableLog()) {
                HttpLogPrinter.addLog("responseData : ", responseData);
            }
        } catch (Exception e) {
            HttpLogPrinter.addLog("ErpThriftResponseBodyConverter::convert error",
                    StringUtils.getStackTraceString(e));
            // Returning null from inside catch still runs the finally block, so the log is saved
            // and both sources are closed on the failure path too.
            return null;
        } finally {
            HttpLogPrinter.saveLog();
            if (value.source() != null) {
                value.source().close();
            }
            source.close();
        }

        return responseData;
    }
}
