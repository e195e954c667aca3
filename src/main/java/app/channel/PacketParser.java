/*
 * Turns a message object into packet bytes and back, one implementation per packet id.
 */
package app.channel;

public interface PacketParser {
	byte[] serialize(Object msg);

	Object parse(byte[] data , int offset , int size);
}
