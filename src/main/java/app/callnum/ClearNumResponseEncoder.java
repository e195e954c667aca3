package app.callnum;

import java.nio.charset.StandardCharsets;

/**
 * 清除号码请求应答数据包编码：
 * 报文格式：[HEADER(1B)][LENGTH(1B)][COMMAND(1B)][STATUS(1B)][CALL_NUMBER(4B)][CHECKSUM(1B)]
 * * | 字段 | 字节数 | 含义 | 内容说明 |
 * * |------|------|------|------|
 * * | HEADER | 1 | 数据头标志 | 固定为 0xBD |
 * * | LENGTH | 1 | 长度字段 | 固定为 07 |
 * * | COMMAND | 1 | 命令类型 | 0x65 |
 * * | STATUS | 1 | 状态码 | 由构造参数传入 |
 * * | CALL_NUMBER | 4 | 呼叫号码 | UTF-8 编码，最多取 4 字节，不足补 0 |
 * * | CHECKSUM | 1 | 校验和 | 前 8 字节异或 |
 */
public class ClearNumResponseEncoder {
    private final byte status; // 命令状态码
    private final String callNumber;

    /**
     * A null number becomes an empty string and is sent as four zero bytes.
     */
    public ClearNumResponseEncoder(byte status, String callNumber) {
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
     * The packet is always 9 bytes. The checksum is the XOR of all 8 body bytes, status and number
     * included.
     */
    public byte[] encode() {
        byte[] packet = new byte[9];

        byte[] body = new byte[8];
        body[0] = (byte) 0xBD; // Header
        body[1] = 7;           // Length
        body[2] = 0x65;        // Command Type
        body[3] = status;      // Status

        // CallNumber
        byte[] numBytes = callNumber.getBytes(StandardCharsets.UTF_8);
        // Only the first 4 UTF-8 bytes are used, and shorter numbers are padded with zero bytes.
        System.arraycopy(numBytes, 0, body, 4, Math.min(numBytes.length, 4));

        // Checksum
        byte checksum = xorChecksum(body);

        System.arraycopy(body, 0, packet, 0, 8);
        packet[8] = checksum;
        return packet;
    }

    @Override
    public String toString() {
        // Shows only the fixed header fields and status. The number and checksum are not printed.
        return String.format("ClearNumResponseFrame{header=0x%02X, length=0x%02X, command=0x%02X, status=0x%02X}",
                (byte) 0xBD, (byte) 7, (byte) 0x65, status);
    }
}
