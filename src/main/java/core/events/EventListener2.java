/*
 * Receives connection events: connect, disconnect and error pass a Callback, incoming data passes
 * a Packet, and onTransfer passes two connections with a Packet.
 */
package core.events;

import callback.Callback;
import app.reflect.Connection2;
import packet.Packet;

public interface EventListener2 {
    void onConnect(Connection2 connection2, Callback callback);

    void onDataReceived(Connection2 connection2, Packet packet);

    void onDisconnect(Connection2 connection2, Callback callback);

    void onError(Connection2 connection2, Callback callback);

    void onTransfer(Connection2 connection2, Connection2 connection22, Packet packet);
}
