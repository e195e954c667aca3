package com.sankuai.ng.retrofit2;

import java.io.OutputStream;

/**
 * 请求体
 */
public interface RequestBody {
    /**
     * body内容的类型
     * like application/json
     */
    String contentType();

    /**
     * body内容的长度
     */
    long contentLength();

    /**
     * 往输出流里写入数据
     */
    void writeTo(OutputStream out);
}
