// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.convert;

import com.sankuai.sjst.local.server.http.response.thrift.RestThriftResponse;
import com.sankuai.sjst.local.server.http.response.thrift.Status;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * Reads the local server's thrift reply (compact protocol, as the request converter writes):
 * struct { 1: Status status, 2: T data }, Status { 1: i32 code, 2: string message }.
 */
public final class LSThriftUtil {
    private LSThriftUtil() {
    }

    public static <T extends TBase> RestThriftResponse<T> deserialize(byte[] bytes, Class<T> tClass) throws TException {
        TProtocol p = new TCompactProtocol(new TMemoryInputTransport(bytes));
        Status status = new Status();
        T data = null;
        p.readStructBegin();
        for (TField f = p.readFieldBegin(); f.type != TType.STOP; f = p.readFieldBegin()) {
            if (f.id == 1 && f.type == TType.STRUCT) {
                readStatus(p, status);
            } else if (f.id == 2 && f.type == TType.STRUCT) {
                try {
                    data = tClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new TException(e);
                }
                data.read(p);
            } else {
                TProtocolUtil.skip(p, f.type);
            }
            p.readFieldEnd();
        }
        p.readStructEnd();
        return new RestThriftResponse<>(status, data);
    }

    private static void readStatus(TProtocol p, Status status) throws TException {
        p.readStructBegin();
        for (TField f = p.readFieldBegin(); f.type != TType.STOP; f = p.readFieldBegin()) {
            if (f.id == 1 && f.type == TType.I32) {
                status.code = p.readI32();
            } else if (f.id == 2 && f.type == TType.STRING) {
                status.message = p.readString();
            } else {
                TProtocolUtil.skip(p, f.type);
            }
            p.readFieldEnd();
        }
        p.readStructEnd();
    }
}
