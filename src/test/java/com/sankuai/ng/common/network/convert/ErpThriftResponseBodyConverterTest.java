// Test: ErpThriftResponseBodyConverter reads a gzip-compressed thrift reply whose Content-Length
// (the compressed size) is known.
package com.sankuai.ng.common.network.convert;

import static org.junit.Assert.assertEquals;

import com.sankuai.ng.retrofit2.ResponseBody;
import com.sankuai.sjst.local.server.http.response.thrift.RestThriftResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErpThriftResponseBodyConverterTest {
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void gzipReplyWithContentLengthIsRead() throws Exception {
        // struct { 1: Status { 1: i32 code = 0, 2: string message = "ok" } }
        TMemoryBuffer out = new TMemoryBuffer(64);
        // Writes a compact-protocol reply by hand: field 1 is a Status struct with code 0 and
        // message "ok".
        TCompactProtocol p = new TCompactProtocol(out);
        p.writeStructBegin(new TStruct());
        p.writeFieldBegin(new TField("status", TType.STRUCT, (short) 1));
        p.writeStructBegin(new TStruct());
        p.writeFieldBegin(new TField("code", TType.I32, (short) 1));
        p.writeI32(0);
        p.writeFieldEnd();
        p.writeFieldBegin(new TField("message", TType.STRING, (short) 2));
        p.writeString("ok");
        p.writeFieldEnd();
        // This stop closes the inner Status struct; the one after the next field end closes the
        // outer reply.
        p.writeFieldStop();
        p.writeStructEnd();
        p.writeFieldEnd();
        p.writeFieldStop();
        p.writeStructEnd();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            // Compresses only out.length() bytes, because the buffer's array can be longer than
            // what was written.
            g.write(out.getArray(), 0, out.length());
        }
        // The body is the gzip output, so contentLength reports the compressed size and not the
        // thrift length.
        final byte[] body = gz.toByteArray();
        // One stream is shared by every source() call, so the body can be read only once.
        final InputStream in = new ByteArrayInputStream(body);
        ResponseBody value = new ResponseBody() {
            @Override
            public String contentType() {
                return "application/x-thrift";
            }

            @Override
            public long contentLength() {
                return body.length;
            }

            @Override
            public InputStream source() {
                return in;
            }
        };

        // The converter has to inflate the gzip body and decode the compact struct to reach the
        // status below.
        RestThriftResponse response = new ErpThriftResponseBodyConverter(TBase.class, false).convert(value);
        // Code 0 and "ok" show that both nested field ids were decoded to the right fields.
        assertEquals(0, response.getStatus().code);
        assertEquals("ok", response.getStatus().message);
    }
}
