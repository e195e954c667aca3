package app.callnum;

import java.nio.charset.StandardCharsets;

/**
 * 呼叫请求应答数据包编码：
 * 报文格式：[HEADER(1B)][LENGTH(1B)][COMMAND(1B)][STATUS(1B)][CALL_NUMBER(4B)][CHECKSUM(1B)]
 * * | 字段 | 字节数 | 含义 | 说明 |
 * * |------|------|------|------|
 * * | HEADER | 1 | 数据头标志 | 固定为 0xBD |
 * * | LENGTH | 1 | 长度字段 | 固定为 07 |
 * * | COMMAND | 1 | 命令类型 | 0x61 |
 * * | STATUS | 1 | 状态码 | 由构造参数传入 |
 * * | CALL_NUMBER | 4 | 呼叫号码 | UTF-8 编码，最多取 4 字节，不足补 0 |
 * * | CHECKSUM | 1 | 校验和 | 前 8 字节异或 |
 */
public class CallRequestEncoder {
    private final byte status; // 命令状态码
    private final String callNumber;

    /**
     * A null number becomes an empty string, which is sent as four zero bytes.
     */
    public CallRequestEncoder(byte status, String callNumber) {
        this.status = status;
        this.callNumber = callNumber != null ? callNumber : "";
    }

    private byte xorChecksum(byte[] data) {
        byte result = 0;
        for (byte b : data) {
            result ^= b;
        }
        return result;
    }

    /**
     * The packet is always 9 bytes. The length byte 7 counts command, status, four number bytes
     * and the checksum.
     */
    public byte[] encode() {
        byte[] packet = new byte[9];

        byte[] body = new byte[8];
        body[0] = (byte) 0xBD; // Header
        body[1] = 7;           // Length
        body[2] = 0x61;        // Command Type
        body[3] = status;      // Status

        // CallNumber
        byte[] numBytes = callNumber.getBytes(StandardCharsets.UTF_8);
        // At most 4 UTF-8 bytes are copied and the rest stay zero, so "12" is sent as 0x31 0x32
        // 0x00 0x00. A multi-byte character can be cut mid-sequence.
        System.arraycopy(numBytes, 0, body, 4, Math.min(numBytes.length, 4));

        // Checksum
        byte checksum = xorChecksum(body);

        System.arraycopy(body, 0, packet, 0, 8);
        packet[8] = checksum;
        return packet;
    }
}
