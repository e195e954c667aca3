package app.callnum;

import java.nio.charset.StandardCharsets;

/**
 * 清除号码请求数据包解析。
 *
 * 报文格式：[HEADER(1B)][LENGTH(1B)][COMMAND(1B)][CALL_NUMBER(4B)][CHECKSUM(1B)]
 *
 * | 字段          | 字节数  | 含义          | 内容说明               |
 * | ---------- | ---- | ----------- | ------------------ |
 * | HEADER     | 1    | 数据头标志       | 固定为 `BA`           |
 * | LENGTH     | 1    | 长度字段      | `06`               |
 * | COMMAND     | 1    | 命令类型        | 0x65          |
 * | CALL_NUMBER| 4    | 呼叫号码    | 字符串，去除首尾空白    |
 * | CHECKSUM   | 1    | 异或校验和       | 前面所有字节异或              |
 */
public class ClearNumRequestFrame {
    private final byte[] data;
    private final byte command;
    private final String callNumber;
    private final byte checksum;

    /**
     * 构造函数，直接接收完整的字节数组
     *
     * @param data 完整的字节数组，长度为 8 字节
     */
    public ClearNumRequestFrame(byte[] data) {
        // Only an exact 8-byte frame is accepted. Null or any other length throws, so the fixed
        // indexes below stay in range.
        if (data == null || data.length != 8) {
            throw new IllegalArgumentException("Invalid byte array for CallRequestFrame.");
        }

        // The caller's array is kept as is, so later changes to it affect isValid.
        this.data = data;
        this.command = data[2];

        // 将第 3 到第 6 个字节转换为字符串
        this.callNumber = new String(data, 3, 4, StandardCharsets.UTF_8).trim();

        // 获取校验和
        this.checksum = data[7];
    }

    /**
     * XOR of bytes 0 to 6. For example, 0xBA, 0x06, 0x65 and "0000" give 0xD9, because the four
     * 0x30 bytes cancel.
     */
    private byte computeChecksum() {
        byte result = 0;
        for (int i = 0; i < data.length - 1; i++) {
            result ^= data[i];
        }
        return result;
    }

    public String getCallNumber() {
        return callNumber;
    }
    /**
     * 校验数据包头、帧类型及校验和是否合法
     *
     * @return 校验结果，true=合法，false=非法
     */
    public boolean isValid() {
        // Header, length and command are checked only here, never in the constructor, so a parsed
        // frame may still be invalid.
        return data[0] == (byte) 0xBA // 确保帧头正确
                && data[1] == 6 // 确保长度正确
                && data[2] == (byte) 0x65 // 确保这是清除号码请求
                && checksum == computeChecksum();
    }

    @Override
    public String toString() {
        return String.format("ClearNumRequestFrame{callNumber='%s', valid=%b}", callNumber, isValid());
    }

}
