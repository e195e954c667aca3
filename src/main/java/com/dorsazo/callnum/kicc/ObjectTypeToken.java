package com.dorsazo.callnum.kicc;

import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for a plain Object.
 */
public final class ObjectTypeToken extends TypeToken<Object> {
  /**
   * Package-private, so only classes in this package can create it.
   */
  ObjectTypeToken() {
      super();
  }
}
