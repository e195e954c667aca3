package app.callnum;

// 服务端帧
public class ServerFrame {
    private static final byte HEADER = (byte) 0xBD;
    private final byte length; // 数据长度
    private final byte command; // 数据类型标识
    private final byte status; // 命令状态码
    private byte checksum; // 校验和

    /**
     * Length is fixed at 3 for command, status and checksum. The checksum is computed once, and
     * the fields it covers never change.
     */
    public ServerFrame(byte command, byte status) {
        this.length = 3;
        this.command = command;
        this.status = status;
        this.checksum = calculateChecksum();
    }

    // 计算校验和
    private byte calculateChecksum() {
        // For example, command 0x64 with status 0 gives 0xDA, the same bytes as the empty number
        // list frame.
        byte xor = (byte) (Byte.toUnsignedInt(HEADER) ^ Byte.toUnsignedInt(length)); // Header 和 Length 异或
        xor ^= Byte.toUnsignedInt(command); // 异或命令字
        xor ^= Byte.toUnsignedInt(status);  // 异或命令状态码
        return (byte) (xor & 0xFF); // 确保结果为无符号
    }

    /**
     * Each call returns a new array, so callers can modify it freely.
     */
    public byte[] toBytes() {
        return new byte[]{
                HEADER, length, command, status, checksum
        };
    }

    @Override
    public String toString() {
        return String.format("ServerFrame{header=0x%02X, length=0x%02X, command=0x%02X, status=0x%02X, checksum=0x%02X}",
                HEADER, length, command, status, checksum);
    }
}
