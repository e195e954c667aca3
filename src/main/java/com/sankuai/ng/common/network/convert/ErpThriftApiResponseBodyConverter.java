/*
 * Reads a whole Thrift response body and decodes it with LSThriftUtil into a RestThriftResponse of
 * the target struct. It then copies the data, status code and status message into an ApiResponse.
 * Once decoding has been attempted, it calls saveLog, which ends the log that a request
 * converter's reset began.
 */
package com.sankuai.ng.common.network.convert;

import com.sankuai.ng.common.network.ApiResponse;
import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.retrofit2.Converter;
import com.sankuai.ng.retrofit2.ResponseBody;
import com.sankuai.sjst.local.server.http.response.thrift.RestThriftResponse;
import com.sankuai.sjst.local.server.http.response.thrift.Status;

import okio.BufferedSource;
import okio.Okio;

import java.io.IOException;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.thrift.TBase;

/**
 * thrift body 转为 Api response
 */
public final class ErpThriftApiResponseBodyConverter<T extends TBase> extends AbstractErpConverter implements Converter<ResponseBody, ApiResponse<T>> {

    private Class<T> tClass;

    public ErpThriftApiResponseBodyConverter(Class<T> tClass, boolean needLog) {
        super(needLog);
        this.tClass = tClass;
    }

    @Override
    @SneakyThrows
    public ApiResponse<T> convert(ResponseBody value) {
        BufferedSource bufferedSource = Okio.buffer(Okio.source(value.source()));
        byte[] bytes = bufferedSource.readByteArray();
        // A Content-Length of -1 means unknown and skips the check; a declared 120 with 100 bytes
        // read throws. This is thrown before the try, so it reaches the caller instead of becoming
        // null.
        if (value.contentLength() != -1 && value.contentLength() != bytes.length) {
            throw new IOException("Content-Length (" + value.contentLength() + ") and stream length (" +
                    bytes.length + ") disagree");
        }
        try {
            // Raw bytes are logged only when this method's logging and debug mode are both on.
            if (this.isEnableLog() && HttpLogPrinter.isDebug()) {
                HttpLogPrinter.addLog("responseByteString : ", Arrays.toString(bytes));
            }
            final long startTime = System.currentTimeMillis();
            RestThriftResponse<T> resp = LSThriftUtil.deserialize(bytes, tClass);
            HttpLogPrinter.addLog("responseConvertCostTime : ", System.currentTimeMillis() - startTime, "ms");
            ApiResponse<T> apiResponse = new ApiResponse<>();
            apiResponse.setData(resp.getData());
            Status status = resp.getStatus();
            apiResponse.setErrorCode(status.code);
            apiResponse.setErrorMessage(status.message);
            if (this.isEnableLog()) {
                HttpLogPrinter.addLog("responseData : ", apiResponse);
            }
            return apiResponse;
        } catch (Exception e) {
            HttpLogPrinter.addLog("ErpThriftApiResponseBodyConverter::convert error", StringUtils.getStackTraceString(e));
            return null;
        } finally {
            // saveLog runs after both success and decode failure, writing the log gathered since
            // the request converter's reset.
            HttpLogPrinter.saveLog();
            if (value.source() != null) {
                value.source().close();
            }
            bufferedSource.close();
        }
    }
}
