/*
 * Read-only view shared by the GrpcClientData message and its Builder, exposing the single string
 * field message (field 1) either as text or as UTF-8 bytes.
 */
package com.dorsazo.grpclib;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface GrpcClientDataOrBuilder extends
    // @@protoc_insertion_point(interface_extends:GrpcClientData)
    MessageLiteOrBuilder {

  @Override
  MessageLite getDefaultInstanceForType();

  /**
   * <code>string message = 1;</code>
   * @return The message.
   */
  String getMessage();
  /**
   * <code>string message = 1;</code>
   * @return The bytes for message.
   */
  ByteString
      getMessageBytes();

  @Override
  boolean isInitialized();
}
