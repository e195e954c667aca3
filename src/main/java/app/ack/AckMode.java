/*
 * Enumerates the two acknowledgement modes a caller can pick between.
 */
package app.ack;

public enum AckMode {
    AUTO_ACK,
    MANUAL_ACK
}
