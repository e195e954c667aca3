/*
 * Extension registration hook; the method body adds nothing to the registry.
 */
package com.dorsazo.grpclib;

import com.google.protobuf.ExtensionRegistryLite;

public final class OkSocketProto {
  private OkSocketProto() {}

  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
