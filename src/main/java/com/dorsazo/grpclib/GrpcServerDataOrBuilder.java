/*
 * Read-only view of the single string field, `message`, that both `GrpcServerData` and its builder
 * implement, so callers can read either one the same way.
 */
package com.dorsazo.grpclib;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface GrpcServerDataOrBuilder extends
    MessageLiteOrBuilder {

  @Override
  MessageLite getDefaultInstanceForType();

  /**
   * <code>string message = 1;</code>
   */
  String getMessage();
  /**
   * <code>string message = 1;</code>
   */
  ByteString getMessageBytes();

  @Override
  boolean isInitialized();
}
