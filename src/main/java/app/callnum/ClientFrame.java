package app.callnum;

/**
 * Header 0xBA, then a length byte, then a payload holding the command followed by the checksum.
 */
public class ClientFrame {
    private final byte length;  // 数据总长度（包含命令字和校验字节）
    private final byte command; // 命令字
    private final byte receivedChecksum; // 接收到的校验和
    private final byte[] data; // 完整的数据包（包含命令字到校验和）

    /**
     * 构造函数，传入需要校验和构造的数据
     *
     * @param length 数据包长度（包括命令字和校验字节）
     * @param payload 命令字节到校验字节的完整数据
     */
    public ClientFrame(byte length, byte[] payload) {
        // The payload size must equal length and be at least 2. A length byte above 127 is
        // negative, so it never matches.
        if (payload == null || payload.length < 2 || payload.length != length) {
            throw new IllegalArgumentException("Invalid payload for client frame construction.");
        }

        this.length = length;
        this.command = payload[0];  // 第一个字节为命令
        this.receivedChecksum = payload[payload.length - 1]; // 最后一个字节为校验和
        // 完整数据包：Header(1B) + Length(1B) + Data(N可变长字节)
        this.data = new byte[2 + length];
        data[0] = (byte) 0xBA; // Header
        data[1] = length;           // Length
        System.arraycopy(payload, 0, data, 2, length); // 完整的命令字节和校验字节
    }

    /**
     * 计算校验字节
     *
     * @return 计算的校验字节
     */
    private byte calculateChecksum() {
        // The checksum covers header, length and command only. For example, length 2 with command
        // 0x61 gives 0xBA ^ 0x02 ^ 0x61 = 0xD9.
        byte xor = (byte) (Byte.toUnsignedInt((byte) 0xBA) ^ Byte.toUnsignedInt(length)); // Header 和 Length 异或
        xor ^= Byte.toUnsignedInt(command); // 异或命令字

        return (byte) (xor & 0xFF); // 确保结果为无符号
    }

    /**
     * 校验收到的校验字节是否正确
     *
     * @return 校验是否合法
     */
    public boolean isValid() {
        return receivedChecksum == calculateChecksum();
    }

    /**
     * 打印帧内容（调试用）
     */
    @Override
    public String toString() {
        return String.format("ClientFrame{header=0x%02X, length=0x%02X, command=0x%02X, receivedChecksum=0x%02X, calculatedChecksum=0x%02X, valid=%b}",
                (byte) 0xBA, length, command, receivedChecksum, calculateChecksum(), isValid());
    }
}
