package com.dorsazo.grpclib;

public final class R {
  private R() {}
}
