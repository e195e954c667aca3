/*
 * Holds one PacketCodec per message type in a SparseArray and, for a packet carrying only bytes or
 * only an object, fills in the missing side. Encoding throws when the type has no codec or the
 * codec returns null or throws. Decoding instead logs the failure and leaves the attachment null.
 */
package com.smart.oksocket.core;

import android.util.SparseArray;

import app.util.Logger;

/**
 * <p>按消息类型使用注册的 {@link PacketCodec} 在 data 与 message object 之间转换</p>
 * <p>
 * data {@code -->} message object 时，使用 {@link PacketCodec#asData(String)}
 * </p>
 * <p>
 * data {@code <--} message object 时，使用 {@link PacketCodec#asString(Object)}
 * </p>
 *
 * @see #convert(SocketWire.Packet)
 */
public class PacketConverter {

  /**
   * Keyed by packet id; register refuses to replace an existing entry.
   */
  private final SparseArray converters = new SparseArray();

  /**
   * <p>可能是从 data {@code -->} message，</p>
   * <p>也可能是从 message {@code -->} data，</p>
   * data {@code <--} message 时需要实现 asString 方法，
   * data {@code -->} message 时需要实现 asData 方法，
   * 设置完成后，data 和 message 都同时存在
   */
  public void convert(SocketWire.Packet packet) {
    if (packet == null) {
      return;
    }
    // Packets with neither side, or with both, pass through unchanged.
    if (packet.data != null || packet.attachment != null) {
      // NOTE: 只有其中一个存在时才需要转换
      if (packet.data != null && packet.attachment != null) {
        return;
      }
      if (packet.data == null) {
        final PacketCodec codec = (PacketCodec) converters.get(packet.id);
        if (codec == null) {
          throw new IllegalStateException("Unsupport message type:" + packet.id);
        }
        String string = null;
        try {
          // A throwing codec is only logged here; the string stays null and the
          // NullPointerException below is thrown.
          string = codec.asString(packet.attachment);
        } catch (Throwable throwable) {
          Logger.errorCore("channel", throwable, "%s~ convertPacket failed, type:%d, data:%s",
            "PacketConvert", packet.id, packet.attachment);
        }
        if (string == null) {
          throw new NullPointerException("parser[" + codec + "] give null result!");
        }
        // Encoding here and decoding below both use the platform default charset.
        final byte[] bytes = string.getBytes();
        packet.data = bytes;
        packet.offset = 0;
        packet.size = bytes.length;
      } else {
        final PacketCodec codec = (PacketCodec) converters.get(packet.id);
        if (codec == null) {
          Logger.errorFormat("channel", "%s~ Unsupport packet, type:%d", "PacketConvert", packet.id);
          return;
        }
        // Only size bytes starting at offset are decoded.
        final String string = new String(packet.data, packet.offset, packet.size);
        try {
          packet.attachment = codec.asData(string);
        } catch (Throwable throwable) {
          Logger.errorCore("channel", throwable, "%s~ convertPacket failed, type:%d, data:%s",
            "PacketConvert", packet.id, string);
        }
      }
    }
  }

  /**
   * Throws IllegalAccessError if the type already has a codec, so each type can be registered once
   * per converter.
   */
  public void register(int type, PacketCodec converter) {
    final PacketCodec oldConverter = (PacketCodec) converters.get(type);
    if (oldConverter != null) {
      throw new IllegalAccessError("type[" + type + "] already registed:" + oldConverter);
    }
    converters.put(type, converter);
  }

}
