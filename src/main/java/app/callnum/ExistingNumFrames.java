package app.callnum;

import app.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 将传入的号码列表打包成 SendAllExistingNumFrame 数据包


public abstract class ExistingNumFrames {
    /**
     * 构建空列表的数据包
     * @return 符合协议的数据包byte[]
     */
    public static byte[] buildEmptyNumListFrame() {
        // Fixed frame with no entries. 0xBD ^ 0x03 ^ 0x64 ^ 0x00 = 0xDA, which matches the stored
        // checksum.
        byte[] frame = {
                (byte)0xBD,  // HEADER
                0x03,       // LENGTH
                0x64,       // COMMAND
                0x00,       // STATUS
                (byte)0xDA   // CHECKSUM
        };
        // 检查校验和
        byte calculatedChecksum = 0;
        for (int i = 0; i < 4; i++) {
            calculatedChecksum ^= frame[i];
        }
        // A mismatch is only logged, and the frame is still returned unchanged.
        if (calculatedChecksum != frame[4]) {
            Logger.error("SendAllExistingNumFrame", "空包校验和计算错误");
        }
        Logger.debug("SendAllExistingNumFrame", "构建空列表数据包: " + toHexString(frame));
        return frame;
    }

    /**
     * 构建数据包
     * 注意：传入的numbers会先倒序（不修改原始列表），最多取8个
     * 注意：校验和的计算范围是从帧头到校验和前一位
     * @param numbers 列表
     * @param packetId 包ID
     * @return 符合协议的数据包byte[]
     */
    public static byte[] buildNumListFrame(List<NumberEntry> numbers, int packetId) {
        // The list is copied before reversing so the caller's list stays intact. Only the last 8
        // original entries are sent, newest first.
        if (numbers != null && !numbers.isEmpty()) {
            numbers = new ArrayList<>(numbers); // 避免修改原始列表
            Collections.reverse(numbers); // 倒序
        }
        // A null list is treated like an empty one and yields a 5-byte frame.
        int originalSize = numbers != null ? numbers.size() : 0;
        int maxNumbers = 8; // 每包最多8个号码
        int actualNumbers = Math.min(originalSize, maxNumbers);
        int dataLength = actualNumbers * 6; // 每个编号6字节
        // 4 header bytes plus the checksum. With 8 entries that is 48 data bytes, 53 in total, and
        // a length byte of 51.
        int packetLength = dataLength + 5;

        byte[] frame = new byte[packetLength];
        int index = 0;

        frame[index++] = (byte)0xBD; // HEADER
        frame[index++] = (byte)(dataLength + 3); // LENGTH
        frame[index++] = 0x64; // COMMAND
        // Only the low 8 bits are sent, so packet ID 256 goes out as 0.
        frame[index++] = (byte)(packetId & 0xFF); // STATUS (用作包ID)

        for (int i = 0; i < actualNumbers; i++) {
            NumberEntry entry = numbers.get(i);
            String numStr = entry.number;

            // A null or empty number is sent as "0000".
            if (numStr == null || numStr.isEmpty()) {
                frame[index++] = '0';
                frame[index++] = '0';
                frame[index++] = '0';
                frame[index++] = '0';
            } else {
                // Non-digit text throws NumberFormatException. "%04d" pads "7" to "0007", while
                // 12345 gives five digits and only "1234" is sent.
                int num = Integer.parseInt(numStr);
                String newNum = String.format("%04d", num);
                byte[] numBytes = newNum.getBytes(StandardCharsets.US_ASCII);

                for (int j = 0; j < 4; j++) {
                    frame[index++] = j < numBytes.length ? numBytes[j] : (byte) '0';
                }
            }
            // Each entry is 6 bytes: four ASCII digits, the slot's low byte, then a zero.
            frame[index++] = (byte)(entry.slot & 0xFF);
            frame[index++] = 0;
        }

        // Here index equals frame.length - 1, so the XOR covers every byte before the checksum.
        byte checksum = 0;
        for (int i = 0; i < index; i++) {
            checksum ^= frame[i];
        }
        frame[index++] = checksum;

        StringBuilder debugHex = new StringBuilder();
        for (byte b : frame) {
            debugHex.append(String.format("%02X", b));
        }

        Logger.debug("SendAllExistingNumFrame", String.format(
            "发送%d个号码(总共%d个，倒序并限制最多%d个), 包ID:%d, 总长度:%d, 数据包:%s",
            actualNumbers, originalSize, maxNumbers, packetId, frame.length, debugHex.toString()));

        return frame;
    }

    /**
     * 将byte[]转换为十六进制字符串
     * @param frame 数据
     * @return 十六进制字符串
     */
    public static String toHexString(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for(byte b : frame) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
