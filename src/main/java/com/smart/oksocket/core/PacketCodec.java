/*
 * Two-way string conversion for one message type; may throw JSONException.
 */
package com.smart.oksocket.core;

import org.json.JSONException;

public interface PacketCodec {

  String asString(Object data) throws JSONException;

  Object asData(String string) throws JSONException;

}
