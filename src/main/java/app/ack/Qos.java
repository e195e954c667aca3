/*
 * The declaration order gives each constant its numeric level, so adding or reordering constants
 * shifts the levels.
 */
package app.ack;

/**
 * MQTT delivery levels 0, 1 and 2, in that order (ordinal = MQTT qos).
 */
public enum Qos {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE
}
