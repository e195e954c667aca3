/*
 * Converts packet payloads between strings and objects; both directions may throw JSONException.
 */
package app.packet;

import org.json.JSONException;

public interface PacketParser
{
    Object asData(String data) throws JSONException;

    String asString(Object data) throws JSONException;
}
